/*
 * Binds a list of product JSON objects to the home screen's product rows, reading names, pricing
 * and stock leniently through safeText so that missing or JSON-null fields come out as empty
 * strings. Each bind resets every view it touches, because RecyclerView reuses holders and would
 * otherwise carry over text, visibility, strike-through or an image from an earlier product. The
 * row's button fires the add-to-cart callback only for a purchasable product, and a tap anywhere
 * else on the row fires the details callback. Images are loaded with Picasso, and only for https
 * URLs.
 */
package com.lordatix.sharkerdrug;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public final class HomeProductAdapter
        extends RecyclerView.Adapter<HomeProductAdapter.ProductViewHolder> {

    /**
     * Holds the caller's list itself rather than a copy, so getItemCount and onBindViewHolder
     * always read its current contents.
     */
    private final ArrayList<JSONObject> products;
    private final OnProductClickListener addToCartListener;
    private final OnProductClickListener detailsListener;

    public interface OnProductClickListener {
        void onProductClick(JSONObject product);
    }

    /**
     * The details listener comes before the add-to-cart listener here, which is the reverse of the
     * field order, so callers must pass them in this order. Either listener may be null, and a
     * null one turns its click into a no-op.
     */
    public HomeProductAdapter(ArrayList<JSONObject> products,
                              OnProductClickListener detailsListener,
                              OnProductClickListener addToCartListener) {
        this.products = products;
        this.detailsListener = detailsListener;
        this.addToCartListener = addToCartListener;
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType) {

        // Passing false leaves the row unattached, because RecyclerView adds it to the parent
        // itself.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_home_product, parent, false);

        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(
            @NonNull ProductViewHolder holder,
            int position) {

        JSONObject product = products.get(position);

        String name = safeText(product, "name");
        String genericName = safeText(product, "generic_name");
        String imageUrl = safeText(product, "image_url");

        JSONObject pricing = product.optJSONObject("pricing");
        JSONObject stock = product.optJSONObject("stock");

        String sellingPrice = safeText(pricing, "selling_price");
        String mrp = safeText(pricing, "mrp");
        String discountLabel = safeText(pricing, "discount_label");

        // A missing "pricing" object means no discount, and a missing "stock" object means out of
        // stock, so sparse JSON falls back to the most restrictive display.
        boolean hasDiscount = pricing != null
                && pricing.optBoolean("has_discount", false);

        boolean isAvailable = stock != null
                && stock.optBoolean("is_available", false);

        boolean canAddToCart = product.optBoolean("can_add_to_cart", false);

        holder.name.setText(name);
        holder.generic.setText(genericName);
        // A blank generic name hides its line instead of leaving an empty gap in the row.
        holder.generic.setVisibility(
                genericName.trim().isEmpty() ? View.GONE : View.VISIBLE);

        // A price that is blank or the literal text "null" shows a fallback message instead of a
        // bare currency sign.
        if (!sellingPrice.trim().isEmpty()
                && !sellingPrice.equalsIgnoreCase("null")) {

            holder.price.setText("৳" + sellingPrice);

        } else {
            holder.price.setText("Price unavailable");
        }

        if (hasDiscount
                && !discountLabel.trim().isEmpty()
                && !discountLabel.equalsIgnoreCase("null")) {

            holder.discount.setText(discountLabel);
            holder.discount.setVisibility(View.VISIBLE);

        } else {
            holder.discount.setText("");
            holder.discount.setVisibility(View.GONE);
        }

        if (!mrp.trim().isEmpty()
                && !mrp.equalsIgnoreCase("null")) {

            holder.mrp.setText("MRP ৳" + mrp);
            holder.mrp.setVisibility(View.VISIBLE);

            // The flag is cleared as well as set because a recycled holder may still have
            // strike-through from a discounted product bound earlier.
            if (hasDiscount) {

                holder.mrp.setPaintFlags(
                        holder.mrp.getPaintFlags()
                                | Paint.STRIKE_THRU_TEXT_FLAG);

            } else {

                holder.mrp.setPaintFlags(
                        holder.mrp.getPaintFlags()
                                & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        } else {

            holder.mrp.setText("");
            holder.mrp.setVisibility(View.GONE);
        }

        holder.stock.setText(
                isAvailable ? "In Stock" : "Out of Stock");

        holder.stock.setTextColor(
                Color.parseColor(
                        isAvailable ? "#087443" : "#B42318"));

        // All four conditions must hold. For example, a product in stock with can_add_to_cart true
        // but no selling_price still shows "Unavailable" at reduced opacity.
        boolean canPurchase =
                isAvailable
                        && canAddToCart
                        && !sellingPrice.trim().isEmpty()
                        && !sellingPrice.equalsIgnoreCase("null");

        holder.action.setText(
                canPurchase ? "Add to Cart" : "Unavailable");

        // Without a cart listener the button stays disabled even for a purchasable product.
        holder.action.setEnabled(
                canPurchase && addToCartListener != null);

        holder.action.setAlpha(canPurchase ? 1.0f : 0.55f);

        // The click lambdas capture this bind's product and canPurchase, and they replace any
        // listeners left from a previous bind of the holder.
        holder.action.setOnClickListener(view -> {

            if (canPurchase && addToCartListener != null) {
                addToCartListener.onProductClick(product);
            }
        });

        holder.itemView.setOnClickListener(view -> {

            if (detailsListener != null) {
                detailsListener.onProductClick(product);
            }
        });

        // Cancelling first stops a slow load started for the holder's previous product from
        // landing after this one is bound.
        Picasso.get().cancelRequest(holder.image);
        holder.image.setImageResource(
                android.R.drawable.ic_menu_gallery);

        if (imageUrl.startsWith("https://")) {

            Picasso.get()
                    .load(imageUrl)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_gallery)
                    .fit()
                    .centerInside()
                    .into(holder.image);
        }
    }

    /**
     * Returns "" for a null object, a missing or JSON-null key, or a value that trims to "null" in
     * any letter case. Otherwise it returns the trimmed string, so " 120 " becomes "120".
     */
    private static String safeText(
            JSONObject object,
            String key) {

        if (object == null || object.isNull(key)) {
            return "";
        }

        String value = object.optString(key, "").trim();

        if (value.equalsIgnoreCase("null")) {
            return "";
        }

        return value;
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Looks up each row view once, when the holder is created, so binds reuse these references
     * instead of searching the layout again.
     */
    static final class ProductViewHolder
            extends RecyclerView.ViewHolder {

        final ImageView image;
        final TextView name;
        final TextView generic;
        final TextView price;
        final TextView mrp;
        final TextView discount;
        final TextView stock;
        final MaterialButton action;

        ProductViewHolder(@NonNull View view) {

            super(view);

            image = view.findViewById(R.id.productImage);
            name = view.findViewById(R.id.productName);
            generic = view.findViewById(R.id.productGeneric);
            price = view.findViewById(R.id.productPrice);
            mrp = view.findViewById(R.id.productMrp);
            discount = view.findViewById(R.id.productDiscount);
            stock = view.findViewById(R.id.productStock);
            action = view.findViewById(R.id.productAction);
        }
    }
}
