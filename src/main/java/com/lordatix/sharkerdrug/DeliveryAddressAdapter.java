/*
 * Displays saved delivery addresses, held as JSON objects, in a RecyclerView. Each row's edit,
 * set-default and delete buttons call a listener with that row's object. setAddresses or
 * clearAddresses replace the list and refresh every row. onBindViewHolder fills the text through
 * cleanValue, which supplies placeholders for absent fields, and joins area, city and postal code
 * into one comma-separated line. A default row shows a badge and hides its set-default button, and
 * the location and note lines collapse when empty.
 */
package com.lordatix.sharkerdrug;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeliveryAddressAdapter extends RecyclerView.Adapter<DeliveryAddressAdapter.AddressViewHolder> {

    /**
     * Each callback receives the same JSONObject the row was bound from.
     */
    public interface AddressActionListener {
        void onEdit(JSONObject address);

        void onSetDefault(JSONObject address);

        void onDelete(JSONObject address);
    }

    private final List<JSONObject> addresses = new ArrayList<>();
    private final AddressActionListener listener;

    public DeliveryAddressAdapter(AddressActionListener listener) {
        this.listener = listener;
    }

    /**
     * A null array just empties the list, and entries that are not objects are skipped.
     */
    public void setAddresses(JSONArray addressArray) {
        addresses.clear();
        if (addressArray != null) {
            for (int index = 0; index < addressArray.length(); index++) {
                JSONObject address = addressArray.optJSONObject(index);
                if (address != null) {
                    addresses.add(address);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void clearAddresses() {
        addresses.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the same count as getItemCount.
     */
    public int getAddressCount() {
        return addresses.size();
    }

    @NonNull
    @Override
    public AddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_delivery_address, parent, false);
        return new AddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AddressViewHolder holder, int position) {
        JSONObject address = addresses.get(position);
        // A missing is_default counts as false, so the row gets the set-default button.
        boolean isDefault = address.optBoolean("is_default", false);

        String label = cleanValue(address, "label", "Saved Address");
        String recipient = cleanValue(address, "recipient_name", "Recipient not provided");
        String phone = cleanValue(address, "recipient_phone", "Phone not provided");
        String addressLine = cleanValue(address, "address_line", "Address not provided");
        String area = cleanValue(address, "area", "");
        String city = cleanValue(address, "city", "");
        String postalCode = cleanValue(address, "postal_code", "");
        String deliveryNote = cleanValue(address, "delivery_note", "");

        holder.label.setText(label);
        holder.recipient.setText(recipient);
        holder.phone.setText(phone);
        holder.addressLine.setText(addressLine);
        // Both visibilities are set on every bind, so a recycled row never keeps the badge or
        // button state of another address.
        holder.defaultBadge.setVisibility(isDefault ? View.VISIBLE : View.GONE);
        holder.setDefaultButton.setVisibility(isDefault ? View.GONE : View.VISIBLE);

        // Empty parts are skipped: area "North", no city and postal code "1216" give "North,
        // 1216".
        StringBuilder locationText = new StringBuilder();
        appendPart(locationText, area);
        appendPart(locationText, city);
        appendPart(locationText, postalCode);
        if (locationText.length() > 0) {
            holder.location.setText(locationText.toString());
            holder.location.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared as well, so a recycled row cannot show the previous address's
            // location.
            holder.location.setText("");
            holder.location.setVisibility(View.GONE);
        }

        if (!deliveryNote.isEmpty()) {
            holder.note.setText("Delivery note: " + deliveryNote);
            holder.note.setVisibility(View.VISIBLE);
        } else {
            holder.note.setText("");
            holder.note.setVisibility(View.GONE);
        }

        // The listeners capture this row's address object. Each rebind replaces them.
        holder.editButton.setOnClickListener(view -> listener.onEdit(address));
        holder.setDefaultButton.setOnClickListener(view -> listener.onSetDefault(address));
        holder.deleteButton.setOnClickListener(view -> listener.onDelete(address));
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    /**
     * Returns the fallback for a missing key, a JSON null, blank text or the literal string "null"
     * in any case. Other values come back trimmed.
     */
    private String cleanValue(JSONObject object, String key, String fallback) {
        if (object == null || object.isNull(key)) {
            return fallback;
        }
        String value = object.optString(key, "").trim();
        return value.isEmpty() || "null".equalsIgnoreCase(value) ? fallback : value;
    }

    /**
     * Appends a trimmed part, with ", " before it unless it is the first. A null or blank part
     * adds nothing.
     */
    private void appendPart(StringBuilder builder, String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        if (builder.length() > 0) {
            builder.append(", ");
        }
        builder.append(value.trim());
    }

    /**
     * Caches the ten child views of one inflated row.
     */
    static class AddressViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView defaultBadge;
        final TextView recipient;
        final TextView phone;
        final TextView addressLine;
        final TextView location;
        final TextView note;
        final MaterialButton editButton;
        final MaterialButton setDefaultButton;
        final MaterialButton deleteButton;

        AddressViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.addressItemLabel);
            defaultBadge = itemView.findViewById(R.id.addressItemDefaultBadge);
            recipient = itemView.findViewById(R.id.addressItemRecipient);
            phone = itemView.findViewById(R.id.addressItemPhone);
            addressLine = itemView.findViewById(R.id.addressItemLine);
            location = itemView.findViewById(R.id.addressItemLocation);
            note = itemView.findViewById(R.id.addressItemNote);
            editButton = itemView.findViewById(R.id.addressItemEdit);
            setDefaultButton = itemView.findViewById(R.id.addressItemSetDefault);
            deleteButton = itemView.findViewById(R.id.addressItemDelete);
        }
    }
}
