/*
 * Shows a list of order JSON objects in a RecyclerView, one inflated row per order, and reports a
 * tap on a row to a listener as that order's numeric id. Callers replace the whole list with
 * setOrders or empty it with clearOrders, and each of these triggers a full refresh.
 * onBindViewHolder then reads each object's fields with fallbacks and formats them through
 * display, readable and money. Last, it colours the status label by its value.
 */
package com.lordatix.sharkerdrug;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerOrdersAdapter extends RecyclerView.Adapter<CustomerOrdersAdapter.OrderViewHolder> {
    /**
     * Rows in display order. Only setOrders fills this list, and it skips entries that are not
     * JSON objects.
     */
    private final List<JSONObject> orders = new ArrayList<>();
    private final OnOrderClickListener listener;

    /**
     * Receives only a positive order id. Rows whose id is missing or zero never call it.
     */
    public interface OnOrderClickListener {
        void onOrderClick(int orderId);
    }

    public CustomerOrdersAdapter(OnOrderClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_customer_order, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        JSONObject order = orders.get(position);
        // A missing or non-numeric id becomes 0, which the click handler below treats as not
        // clickable.
        int orderId = order.optInt("id", 0);
        String orderNumber = order.optString("order_number", "");
        String orderDate = order.optString("order_date", "");
        String status = order.optString("status", "");
        String paymentMode = order.optString("payment_mode", "");
        String paymentStatus = order.optString("payment_status", "");
        // The top-level grand_total is only a fallback. A nested amounts.grand_total wins when
        // present: top-level "100" with amounts {grand_total: "120.5"} shows ৳120.50.
        String grandTotal = order.optString("grand_total", "");
        JSONObject amounts = order.optJSONObject("amounts");
        if (amounts != null) {
            grandTotal = amounts.optString("grand_total", grandTotal);
        }

        holder.orderNumber.setText("Order #" + display(orderNumber));
        holder.orderDate.setText("Placed: " + display(orderDate));
        holder.orderStatus.setText(readable(status));
        holder.grandTotal.setText(money(grandTotal));
        // "cod" in any case is spelled out. Every other mode goes through readable, so
        // "bank_transfer" shows as "Bank Transfer".
        holder.paymentMode.setText("cod".equalsIgnoreCase(paymentMode)
                ? "Cash on Delivery"
                : readable(paymentMode));
        holder.paymentStatus.setText(readable(paymentStatus));
        // Styling is reapplied on every bind because a recycled holder keeps the colours of the
        // row it last showed.
        applyStatusStyle(holder.orderStatus, status);

        // orderId is captured per bind, so a recycled holder's listener points at the order it
        // currently shows.
        holder.itemView.setOnClickListener(view -> {
            if (orderId > 0) {
                listener.onOrderClick(orderId);
            }
        });
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    /**
     * Replaces the rows with the objects in ordersArray and drops entries that are not objects,
     * such as numbers or nulls. ordersArray must not be null. notifyDataSetChanged rebinds every
     * visible row.
     */
    public void setOrders(JSONArray ordersArray) {
        orders.clear();
        for (int i = 0; i < ordersArray.length(); i++) {
            JSONObject order = ordersArray.optJSONObject(i);
            if (order != null) {
                orders.add(order);
            }
        }
        notifyDataSetChanged();
    }

    public void clearOrders() {
        orders.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the trimmed value, or "-" when the value is null or blank.
     */
    private static String display(String value) {
        return value == null || value.trim().isEmpty() ? "-" : value.trim();
    }

    /**
     * Turns a snake_case or spaced code into title case, so "OUT_FOR_delivery" becomes "Out For
     * Delivery". Null or blank input gives "-".
     */
    private static String readable(@Nullable String value) {
        if (value == null || value.trim().isEmpty()) {
            return "-";
        }
        // Underscores become spaces before the split on runs of whitespace, so "a__b" yields the
        // two words "a" and "b".
        String[] words = value.replace('_', ' ').trim().split("\\s+");
        StringBuilder readable = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            if (readable.length() > 0) {
                readable.append(" ");
            }
            // Locale.US keeps the case mapping independent of the device language.
            readable.append(word.substring(0, 1).toUpperCase(Locale.US));
            if (word.length() > 1) {
                readable.append(word.substring(1).toLowerCase(Locale.US));
            }
        }
        return readable.toString();
    }

    /**
     * Parses the amount as a BigDecimal and rounds it half up to two places, so "99.995" becomes
     * ৳100.00 and "5" becomes ৳5.00. Blank or non-numeric input shows ৳— instead of throwing.
     */
    private static String money(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "৳—";
        }
        try {
            return "৳" + new BigDecimal(value.trim())
                    .setScale(2, RoundingMode.HALF_UP)
                    .toPlainString();
        } catch (NumberFormatException exception) {
            return "৳—";
        }
    }

    /**
     * Picks a text and background colour pair by the trimmed, lower-cased status. Confirmed,
     * processing and ready share one blue pair, and unknown or null statuses get a neutral grey
     * pair.
     */
    private static void applyStatusStyle(TextView statusView, @Nullable String status) {
        int textColor;
        int backgroundColor;
        String normalized = status == null ? "" : status.trim().toLowerCase(Locale.US);

        switch (normalized) {
            case "delivered":
                textColor = Color.rgb(23, 107, 75);
                backgroundColor = Color.rgb(232, 243, 238);
                break;
            case "cancelled":
                textColor = Color.rgb(164, 48, 48);
                backgroundColor = Color.rgb(255, 235, 235);
                break;
            case "pending":
                textColor = Color.rgb(146, 94, 13);
                backgroundColor = Color.rgb(255, 245, 221);
                break;
            case "shipped":
                textColor = Color.rgb(87, 55, 156);
                backgroundColor = Color.rgb(240, 233, 255);
                break;
            case "confirmed":
            case "processing":
            case "ready":
                textColor = Color.rgb(28, 93, 142);
                backgroundColor = Color.rgb(229, 242, 255);
                break;
            default:
                textColor = Color.rgb(71, 85, 105);
                backgroundColor = Color.rgb(241, 245, 249);
                break;
        }

        statusView.setTextColor(textColor);
        // Builds a new rounded drawable on each bind. The radius of 12 is in dp and is multiplied
        // by the screen density to get pixels, for example 36 px at density 3.
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(12 * statusView.getResources().getDisplayMetrics().density);
        statusView.setBackground(background);
    }

    /**
     * Looks up the six text views once per inflated row, so binding avoids repeated findViewById
     * calls.
     */
    static class OrderViewHolder extends RecyclerView.ViewHolder {
        final TextView orderNumber;
        final TextView orderDate;
        final TextView orderStatus;
        final TextView grandTotal;
        final TextView paymentMode;
        final TextView paymentStatus;

        OrderViewHolder(@NonNull View itemView) {
            super(itemView);
            orderNumber = itemView.findViewById(R.id.orderItemNumber);
            orderDate = itemView.findViewById(R.id.orderItemDate);
            orderStatus = itemView.findViewById(R.id.orderItemStatus);
            grandTotal = itemView.findViewById(R.id.orderItemTotal);
            paymentMode = itemView.findViewById(R.id.orderItemPayment);
            paymentStatus = itemView.findViewById(R.id.orderItemPaymentStatus);
        }
    }
}
