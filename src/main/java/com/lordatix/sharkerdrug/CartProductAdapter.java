/*
 * Binds each cart line's JSON to a row showing product details, price, stock, line total and
 * warnings, and wires the minus, plus and remove buttons to a CartActionListener supplied by the
 * owner. The adapter reads the caller's list directly, so the owner edits that list and calls
 * notifyDataSetChanged. setProcessing disables all row buttons while a request runs by rebinding
 * every row. Whether the quantity buttons are enabled depends on the product status, available
 * stock and whether the quantity is whole.
 */
package com.lordatix.sharkerdrug;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.json.JSONObject;

public class CartProductAdapter extends RecyclerView.Adapter<CartProductAdapter.CartViewHolder> {

    /**
     * Callbacks receive the row's own JSON object, the same instance stored in the list.
     */
    public interface CartActionListener {
        void onIncreaseQuantity(JSONObject item);

        void onDecreaseQuantity(JSONObject item);

        void onRemoveItem(JSONObject item);
    }

    private final ArrayList<JSONObject> items;
    private final CartActionListener listener;

    /**
     * While true, all row buttons are disabled and clicks are ignored.
     */
    private boolean processing = false;

    public CartProductAdapter(ArrayList<JSONObject> items, CartActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Rebinds every row so the new flag reaches the button states and the click guards.
     */
    public void setProcessing(boolean processing) {
        this.processing = processing;
        notifyDataSetChanged();
    }

    @Override
    public CartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cart_product, parent, false);

        return new CartViewHolder(view);
    }

    /**
     * Missing sections of the item JSON are tolerated. A missing product becomes an empty object
     * so its fields fall back to defaults, and missing pricing, stock or totals switch to fallback
     * text.
     */
    @Override
    public void onBindViewHolder(CartViewHolder holder, int position) {
        JSONObject item = items.get(position);
        JSONObject product = item.optJSONObject("product");
        JSONObject currentPricing = item.optJSONObject("current_pricing");
        JSONObject storedPricing = item.optJSONObject("added_pricing");
        JSONObject stock = item.optJSONObject("stock");
        JSONObject lineTotals = item.optJSONObject("line_totals");

        if (product == null) {
            product = new JSONObject();
        }

        String name = product.optString("name", "Unavailable product");

        // Besides empty text, the literal text "null" is treated as no name.
        if (name.isEmpty() || name.equals("null")) {
            name = "Unavailable product";
        }

        holder.name.setText(name);
        String generic = product.optString("generic_name", "");

        if (generic.isEmpty() || generic.equals("null")) {
            holder.generic.setVisibility(View.GONE);
        } else {
            holder.generic.setVisibility(View.VISIBLE);
            holder.generic.setText(generic);
        }

        JSONObject unit = product.optJSONObject("unit");

        if (unit != null) {
            String unitName = unit.optString("name", "");

            if (!unitName.isEmpty()) {
                holder.unit.setVisibility(View.VISIBLE);
                holder.unit.setText("Unit: " + unitName);
            } else {
                holder.unit.setVisibility(View.GONE);
            }
        } else {
            holder.unit.setVisibility(View.GONE);
        }

        String imageUrl = product.optString("image_url", "").trim();

        Picasso.get().cancelRequest(holder.image);
        holder.image.setImageResource(android.R.drawable.ic_menu_gallery);

        if (imageUrl.startsWith("https://")) {
            Picasso.get()
                    .load(imageUrl)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_gallery)
                    .fit()
                    .centerInside()
                    .into(holder.image);
        }

        // Quantities are decimals: "2.000" is shown as "2" and "1.500" as "1.5", and a value that
        // does not parse counts as zero.
        BigDecimal quantity = parseDecimal(item.optString("quantity", "0.000"));
        holder.quantity.setText(formatQuantity(quantity));

        boolean productActive = "active".equalsIgnoreCase(
                product.optString("status", "")
        );

        // A missing stock object counts as not enough stock, which gives the stock text the
        // shortage color and adds a warning.
        boolean hasEnoughStock = stock != null
                && stock.optBoolean("has_enough_stock", false);

        boolean priceChanged = item.optBoolean("price_changed", false);

        BigDecimal availableQty = parseDecimal(
                stock == null ? "0.000" : stock.optString("available_quantity", "0.000")
        );

        holder.stock.setText("Available stock: " + formatQuantity(availableQty));
        holder.stock.setTextColor(hasEnoughStock
                ? Color.parseColor("#087443")
                : Color.parseColor("#B42318"));

        // Current pricing is preferred, with the price saved when the line was added as the
        // fallback.
        JSONObject displayedPricing = currentPricing != null
                ? currentPricing
                : storedPricing;

        if (displayedPricing != null) {
            String unitPrice = displayedPricing.optString("unit_price", "0.00");

            holder.price.setText("৳" + formatMoney(unitPrice));

            String mrp = displayedPricing.optString("mrp", "");
            BigDecimal mrpValue = parseDecimal(mrp);
            BigDecimal priceValue = parseDecimal(unitPrice);

            // MRP is shown, struck through, only when it exceeds the unit price, e.g. 120.00
            // against 100.00. An empty or unparsable MRP becomes zero and stays hidden.
            if (mrpValue.compareTo(priceValue) > 0) {
                holder.mrp.setVisibility(View.VISIBLE);
                holder.mrp.setText("MRP: ৳" + formatMoney(mrp));
                holder.mrp.setPaintFlags(
                        holder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                );
            } else {
                holder.mrp.setVisibility(View.GONE);
            }
        } else {
            holder.price.setText("Price unavailable");
            holder.mrp.setVisibility(View.GONE);
        }

        if (lineTotals != null) {
            holder.lineTotal.setText("৳" + formatMoney(lineTotals.optString("total", "0.00")));
        } else {
            holder.lineTotal.setText("Unavailable");
        }

        StringBuilder warnings = new StringBuilder();

        if (!productActive) {
            appendWarning(warnings, "This product is no longer available.");
        }

        if (!hasEnoughStock) {
            appendWarning(warnings, "The requested quantity exceeds available stock.");
        }

        if (priceChanged) {
            appendWarning(
                    warnings,
                    "The product price has changed. Update its quantity to refresh the saved price."
            );
        }

        if (warnings.length() > 0) {
            holder.warning.setVisibility(View.VISIBLE);
            holder.warning.setText(warnings.toString());
        } else {
            holder.warning.setVisibility(View.GONE);
        }

        // The quantity buttons need a whole quantity: "2.000" strips to 2 and qualifies, while
        // "1.500" does not.
        boolean wholeQuantity = quantity.scale() <= 0
                || quantity.stripTrailingZeros().scale() <= 0;

        // Minus needs a quantity above one; plus needs quantity + 1 within available stock, so 2
        // with 3 available is allowed and 2 with 2.5 is not.
        boolean canDecrease = quantity.compareTo(BigDecimal.ONE) > 0;

        boolean canIncrease = quantity
                .add(BigDecimal.ONE)
                .compareTo(availableQty) <= 0;

        holder.minus.setEnabled(!processing && productActive && wholeQuantity && canDecrease);
        holder.plus.setEnabled(!processing && productActive && wholeQuantity && canIncrease);
        holder.remove.setEnabled(!processing);

        // Listeners are reassigned on every bind so a reused holder acts on its current item, and
        // each re-checks processing as a second guard.
        holder.minus.setOnClickListener(v -> {
            if (!processing) {
                listener.onDecreaseQuantity(item);
            }
        });

        holder.plus.setOnClickListener(v -> {
            if (!processing) {
                listener.onIncreaseQuantity(item);
            }
        });

        holder.remove.setOnClickListener(v -> {
            if (!processing) {
                listener.onRemoveItem(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class CartViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        TextView generic;
        TextView unit;
        TextView price;
        TextView mrp;
        TextView stock;
        TextView warning;
        TextView quantity;
        TextView lineTotal;

        MaterialButton minus;
        MaterialButton plus;
        MaterialButton remove;

        CartViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.cartItemImage);
            name = itemView.findViewById(R.id.cartItemName);
            generic = itemView.findViewById(R.id.cartItemGeneric);
            unit = itemView.findViewById(R.id.cartItemUnit);
            price = itemView.findViewById(R.id.cartItemPrice);
            mrp = itemView.findViewById(R.id.cartItemMrp);
            stock = itemView.findViewById(R.id.cartItemStock);
            warning = itemView.findViewById(R.id.cartItemWarning);
            quantity = itemView.findViewById(R.id.cartItemQuantity);
            lineTotal = itemView.findViewById(R.id.cartItemLineTotal);

            minus = itemView.findViewById(R.id.cartItemMinus);
            plus = itemView.findViewById(R.id.cartItemPlus);
            remove = itemView.findViewById(R.id.cartItemRemove);
        }
    }

    /**
     * Joins warnings with newlines, without a leading one.
     */
    private static void appendWarning(StringBuilder builder, String message) {
        if (builder.length() > 0) {
            builder.append("\n");
        }

        builder.append(message);
    }

    /**
     * Returns zero for null or for text that does not parse, so callers get a number instead of an
     * exception.
     */
    private static BigDecimal parseDecimal(String value) {
        try {
            return new BigDecimal(value);
        } catch (Exception exception) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Unlike the activity's money, unparsable text is shown as 0.00 here.
     */
    private static String formatMoney(String value) {
        return formatMoney(parseDecimal(value));
    }

    private static String formatMoney(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String formatQuantity(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }
}
