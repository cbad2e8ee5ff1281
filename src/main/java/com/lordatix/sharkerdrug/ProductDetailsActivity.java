/*
 * Shows one product fetched from the server by the id passed in the launching intent, and lets the
 * customer open the add-to-cart sheet for it. onCreate opens the session, reads the id, binds
 * views and wires listeners, then calls loadProduct. loadProduct requests the product with the
 * session token and, on a successful, matching response, stores it in currentProduct and fills the
 * screen through displayProduct. Load failures end in showError, which clears currentProduct and
 * hides the content, and the loadingProduct flag stops a retry tap from starting a second request
 * while one is pending.
 */
package com.lordatix.sharkerdrug;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONObject;

public final class ProductDetailsActivity extends AppCompatActivity {

    /**
     * Intent extra key read in onCreate; a missing extra yields -1, which the id check treats as
     * invalid.
     */
    public static final String EXTRA_PRODUCT_ID = "product_id";

    private CustomerSessionManager session;

    private ProgressBar loading;

    private View scroll;
    private View bottomBar;
    private View errorContainer;

    private TextView errorMessage;

    private ImageView productImage;

    private TextView productName;
    private TextView genericName;
    private TextView brand;

    private TextView sellingPrice;
    private TextView mrp;
    private TextView discount;

    private TextView stock;
    private TextView stockQuantity;

    private TextView category;
    private TextView unit;
    private TextView sku;
    private TextView description;

    private TextView bottomPrice;

    private MaterialButton retry;
    private MaterialButton addToCart;

    /**
     * Set once in onCreate; only values above zero are requested, and the server's returned id
     * must equal it.
     */
    private int productId;
    /**
     * True from when a request is sent until either callback runs; loadProduct returns early while
     * it is set.
     */
    private boolean loadingProduct = false;

    /**
     * Non-null only after a successful load; loadProduct and showError reset it, and the
     * add-to-cart listener ignores taps while it is null.
     */
    private JSONObject currentProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_details);

        // If the session can't be built the activity closes before views are bound, so later
        // methods can rely on session being set.
        try {
            session = new CustomerSessionManager(this);
        } catch (GeneralSecurityException | IOException exception) {
            Toast.makeText(this, "Unable to access your secure session.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        productId = getIntent().getIntExtra(EXTRA_PRODUCT_ID, -1);

        bindViews();
        setupActions();

        // bindViews and setupActions run before this check because showError needs the bound
        // views.
        if (productId <= 0) {
            showError("Invalid product. Please return and try again.");
            return;
        }

        loadProduct();
    }

    private void bindViews() {
        productImage = findViewById(R.id.detailsProductImage);

        productName = findViewById(R.id.detailsProductName);
        genericName = findViewById(R.id.detailsGenericName);
        brand = findViewById(R.id.detailsBrand);

        sellingPrice = findViewById(R.id.detailsSellingPrice);
        mrp = findViewById(R.id.detailsMrp);
        discount = findViewById(R.id.detailsDiscount);

        stock = findViewById(R.id.detailsStock);
        stockQuantity = findViewById(R.id.detailsStockQuantity);

        category = findViewById(R.id.detailsCategory);
        unit = findViewById(R.id.detailsUnit);
        sku = findViewById(R.id.detailsSku);

        description = findViewById(R.id.detailsDescription);

        bottomPrice = findViewById(R.id.detailsBottomPrice);

        errorMessage = findViewById(R.id.detailsErrorMessage);

        addToCart = findViewById(R.id.detailsAddToCart);
        retry = findViewById(R.id.detailsRetry);

        loading = findViewById(R.id.detailsLoading);

        scroll = findViewById(R.id.detailsScroll);
        bottomBar = findViewById(R.id.detailsBottomBar);
        errorContainer = findViewById(R.id.detailsErrorContainer);

        // INVISIBLE keeps the content's layout space while hidden; the bottom bar and error panel
        // are removed, and the button stays disabled until a usable product arrives.
        scroll.setVisibility(View.INVISIBLE);
        bottomBar.setVisibility(View.GONE);
        errorContainer.setVisibility(View.GONE);

        addToCart.setEnabled(false);
    }

    private void setupActions() {
        findViewById(R.id.detailsBack).setOnClickListener(view -> finish());

        retry.setOnClickListener(view -> loadProduct());

        addToCart.setOnClickListener(view -> {
            if (currentProduct == null) {
                return;
            }

            AddToCartBottomSheet.show(this, currentProduct);
        });
    }

    private void loadProduct() {
        // Prevents overlapping requests, for example from repeated retry taps.
        if (loadingProduct) {
            return;
        }

        // Checked before the flag is set, so an expired token shows the error without leaving
        // loadProduct locked.
        if (!session.hasValidAccessToken()) {
            showError("Your session has expired. Please sign in again.");
            return;
        }

        loadingProduct = true;

        loading.setVisibility(View.VISIBLE);
        errorContainer.setVisibility(View.GONE);
        scroll.setVisibility(View.INVISIBLE);
        bottomBar.setVisibility(View.GONE);

        // Cleared before the request so a failed reload can't leave a stale product for the
        // add-to-cart button.
        currentProduct = null;
        addToCart.setEnabled(false);

        // For example, product id 42 gives "customer-products/show.php?id=42".
        String endpoint = "customer-products/show.php?id=" + productId;

        VolleyApiClient.getInstance(this).get(
                endpoint,
                session.getAccessToken(),
                response -> {
                    // Both callbacks reset the flag and hide the spinner first, so every early
                    // return below still leaves retry usable.
                    loadingProduct = false;
                    loading.setVisibility(View.GONE);

                    // Expected shape is success true, a data object and data.product; a missing
                    // success counts as failure, and each missing level gets its own message.
                    if (!response.optBoolean("success", false)) {
                        showError(response.optString("message", "Unable to load this product."));
                        return;
                    }

                    JSONObject data = response.optJSONObject("data");

                    if (data == null) {
                        showError("Product information is unavailable.");
                        return;
                    }

                    JSONObject product = data.optJSONObject("product");

                    if (product == null) {
                        showError("The product response format is not supported.");
                        return;
                    }

                    // A product whose id differs or is absent (read as -1) is rejected rather than
                    // shown under the requested id.
                    if (product.optInt("id", -1) != productId) {
                        showError("The server returned a different product.");
                        return;
                    }

                    currentProduct = product;

                    displayProduct(product);

                    // Content is revealed only after displayProduct has filled the fields.
                    scroll.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                },
                error -> {
                    loadingProduct = false;
                    loading.setVisibility(View.GONE);
                    showError("Unable to load product details. Please check your connection and try again.");
                }
        );
    }

    /**
     * Missing pricing, stock, category or unit objects are tolerated because safeText and the null
     * checks before optBoolean treat them as empty or false.
     */
    private void displayProduct(JSONObject product) {
        JSONObject pricing = product.optJSONObject("pricing");
        JSONObject stockInfo = product.optJSONObject("stock");

        String name = safeText(product, "name");
        String generic = safeText(product, "generic_name");
        String manufacturer = safeText(product, "brand_manufacturer");
        String imageUrl = safeText(product, "image_url");

        productName.setText(name);

        setOptionalText(genericName, generic);
        setOptionalText(brand, manufacturer);

        // An empty selling price shows placeholder text here and also blocks add-to-cart below.
        String selling = safeText(pricing, "selling_price");
        boolean hasSellingPrice = !selling.isEmpty();

        if (hasSellingPrice) {
            sellingPrice.setText("\u09f3" + selling);
            bottomPrice.setText("\u09f3" + selling);
        } else {
            sellingPrice.setText("Price unavailable");
            bottomPrice.setText("Unavailable");
        }

        boolean hasDiscount = pricing != null && pricing.optBoolean("has_discount", false);

        String mrpValue = safeText(pricing, "mrp");
        String discountValue = safeText(pricing, "discount_label");

        // MRP and the discount label each need has_discount true and a non-empty value; for
        // example, has_discount true with mrp "120" and no label shows only the struck-through
        // MRP.
        if (hasDiscount && !mrpValue.isEmpty()) {
            mrp.setText("MRP: \u09f3" + mrpValue);
            mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mrp.setVisibility(View.VISIBLE);
        } else {
            mrp.setVisibility(View.GONE);
        }

        if (hasDiscount && !discountValue.isEmpty()) {
            discount.setText(discountValue);
            discount.setVisibility(View.VISIBLE);
        } else {
            discount.setVisibility(View.GONE);
        }

        // A missing stock object counts as out of stock.
        boolean available = stockInfo != null && stockInfo.optBoolean("is_available", false);

        stock.setText(available ? "In Stock" : "Out of Stock");
        // The colour follows the same availability flag as the label.
        stock.setTextColor(Color.parseColor(available ? "#087443" : "#B42318"));

        // A quantity of "0" is non-empty, so it is still shown even when the item is out of stock.
        String quantity = safeText(stockInfo, "available_quantity");

        if (!quantity.isEmpty()) {
            setOptionalText(stockQuantity, "Available quantity: " + quantity);
        } else {
            stockQuantity.setVisibility(View.GONE);
        }

        JSONObject categoryObject = product.optJSONObject("category");
        String categoryName = safeText(categoryObject, "name");

        // The prefix is added only to a non-empty name, so an empty one reaches setOptionalText as
        // "" and hides the row.
        setOptionalText(category, categoryName.isEmpty() ? "" : "Category: " + categoryName);

        JSONObject unitObject = product.optJSONObject("unit");
        String unitName = safeText(unitObject, "name");

        setOptionalText(unit, unitName.isEmpty() ? "" : "Unit: " + unitName);

        String skuValue = safeText(product, "sku");
        setOptionalText(sku, skuValue.isEmpty() ? "" : "SKU: " + skuValue);

        // Uses optString rather than safeText, so a JSON null arrives as the text "null", which
        // setOptionalText then hides.
        String descriptionValue = product.optString("description", "");
        setOptionalText(description, descriptionValue);

        boolean canAddToCart = product.optBoolean("can_add_to_cart", false);
        // All three must hold; for example, an in-stock, addable product with no selling price
        // stays disabled.
        boolean enableAddToCart = available && canAddToCart && hasSellingPrice;

        addToCart.setEnabled(enableAddToCart);
        addToCart.setText(enableAddToCart ? "Add to Cart" : "Unavailable");
        // A disabled button is also relabelled and dimmed to 0.55 alpha.
        addToCart.setAlpha(enableAddToCart ? 1.0f : 0.55f);

        // Cancels any pending load into this view and resets the placeholder, so a reload neither
        // shows the old image nor lets an earlier request overwrite the new one.
        Picasso.get().cancelRequest(productImage);
        productImage.setImageResource(android.R.drawable.ic_menu_gallery);

        // Only secure image URLs are loaded; anything else keeps the placeholder.
        if (imageUrl.startsWith("https://")) {
            // fit() waits for the view to be measured and resizes to its bounds, and centerInside
            // keeps the whole image visible.
            Picasso.get()
                    .load(imageUrl)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_gallery)
                    .fit()
                    .centerInside()
                    .into(productImage);
        }
    }

    /**
     * Returns trimmed text, or "" for a null object, a missing or JSON-null key, or the literal
     * "null" in any letter case; numbers come back in string form, for example 42.5 becomes
     * "42.5".
     */
    private String safeText(JSONObject source, String key) {
        if (source == null || source.isNull(key)) {
            return "";
        }

        String value = source.optString(key, "").trim();

        if (value.equalsIgnoreCase("null")) {
            return "";
        }

        return value;
    }

    /**
     * Null, blank or "null" text clears and hides the view, so callers pass "" to hide a row;
     * other values are shown trimmed.
     */
    private void setOptionalText(TextView view, String value) {
        if (value == null || value.trim().isEmpty() || value.trim().equalsIgnoreCase("null")) {
            view.setText("");
            view.setVisibility(View.GONE);
            return;
        }

        view.setText(value.trim());
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves loadingProduct untouched; the callbacks reset it before calling this, and the other
     * callers run before it is set.
     */
    private void showError(String message) {
        currentProduct = null;

        loading.setVisibility(View.GONE);
        scroll.setVisibility(View.INVISIBLE);
        bottomBar.setVisibility(View.GONE);

        errorMessage.setText(message);
        errorContainer.setVisibility(View.VISIBLE);
    }
}
