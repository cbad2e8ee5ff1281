/*
 * Shows the signed-in customer's cart from the server and lets them change quantities, remove a
 * line or empty the cart, enabling checkout only when the server's flags and totals allow it.
 * loadCart fetches the items and a summary and refills the list that CartProductAdapter reads by
 * reference. renderCart then turns the summary and flags into totals, a warning and the checkout
 * button state. Row buttons call back into changeQuantity and confirmRemove, which, like
 * confirmClear, go through sendMutation, and each mutation reply ends in a fresh loadCart. The
 * busy flag keeps requests one at a time, and cartLoaded blocks actions until a load has
 * succeeded.
 */
package com.lordatix.sharkerdrug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartActivity extends AppCompatActivity {

    /**
     * Relative endpoint paths given to VolleyApiClient; the index is fetched with get, and the
     * other three are sent through post in sendMutation.
     */
    private static final String CART_INDEX = "customer-cart/index.php";
    private static final String CART_UPDATE = "customer-cart/update.php";
    private static final String CART_REMOVE = "customer-cart/remove.php";
    private static final String CART_CLEAR = "customer-cart/clear.php";

    private CustomerSessionManager session;
    /**
     * Cart lines as returned by the server. The same list object is handed to the adapter, so it
     * is refilled in place rather than replaced.
     */
    private final ArrayList<JSONObject> items = new ArrayList<>();

    private CartProductAdapter adapter;
    /**
     * True while a load or mutation request is in flight. Both methods that start a request return
     * early when it is set, so at most one request runs at a time.
     */
    private boolean busy = false;
    /**
     * True only after a load has succeeded, until the next load starts or showError runs; quantity
     * changes, removal, clearing and checkout all require it.
     */
    private boolean cartLoaded = false;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recycler;
    private View loading;
    private View emptyContainer;
    private View errorContainer;
    private View bottomSummary;
    private TextView errorMessage;
    private TextView subtotal;
    private TextView discount;
    private TextView grandTotal;
    private TextView warning;
    private MaterialButton clearButton;
    private MaterialButton checkoutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        bindViews();

        // The session manager can fail to open its secure storage. In that case the screen stays
        // on the error view and no adapter is created, which also makes onResume skip loading.
        try {
            session = new CustomerSessionManager(this);
        } catch (GeneralSecurityException | IOException exception) {
            showError("Unable to access your secure session.");
            return;
        }

        adapter = new CartProductAdapter(items, new CartProductAdapter.CartActionListener() {
            @Override
            public void onIncreaseQuantity(JSONObject item) {
                changeQuantity(item, 1);
            }

            @Override
            public void onDecreaseQuantity(JSONObject item) {
                changeQuantity(item, -1);
            }

            @Override
            public void onRemoveItem(JSONObject item) {
                confirmRemove(item);
            }
        });

        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        findViewById(R.id.cartBack).setOnClickListener(v -> finish());
        findViewById(R.id.cartContinueShopping).setOnClickListener(v -> finish());
        findViewById(R.id.cartRetry).setOnClickListener(v -> loadCart());
        clearButton.setOnClickListener(v -> confirmClear());

        // A pull while another request runs would be ignored by loadCart, so the spinner is
        // stopped here at once.
        swipeRefresh.setOnRefreshListener(() -> {
            if (busy) {
                swipeRefresh.setRefreshing(false);
                return;
            }

            loadCart();
        });

        // Checkout stays disabled until renderCart has evaluated a loaded cart.
        checkoutButton.setEnabled(false);
        checkoutButton.setOnClickListener(v -> {
            // Re-tests state at click time, because the button's enabled state only changes when
            // renderCart, showError or sendMutation set it.
            if (busy || !cartLoaded || !checkoutButton.isEnabled() || !checkSession()) {
                return;
            }

            startActivity(new Intent(this, CheckoutActivity.class));
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs after onCreate and again when the user comes back from another screen such
        // as checkout, so this is where the cart is first loaded and later refreshed. The null
        // checks skip it when session setup failed.
        if (session != null && adapter != null && !busy) {
            loadCart();
        }
    }

    private void bindViews() {
        swipeRefresh = findViewById(R.id.cartSwipeRefresh);
        recycler = findViewById(R.id.cartRecycler);
        loading = findViewById(R.id.cartLoading);
        emptyContainer = findViewById(R.id.cartEmptyContainer);
        errorContainer = findViewById(R.id.cartErrorContainer);
        bottomSummary = findViewById(R.id.cartBottomSummary);
        errorMessage = findViewById(R.id.cartErrorMessage);
        subtotal = findViewById(R.id.cartSubtotal);
        discount = findViewById(R.id.cartDiscount);
        grandTotal = findViewById(R.id.cartGrandTotal);
        warning = findViewById(R.id.cartWarning);
        clearButton = findViewById(R.id.cartClear);
        checkoutButton = findViewById(R.id.cartCheckout);
    }

    /**
     * Returns false and shows the error view when there is no session or its access token is no
     * longer valid; callers stop on false.
     */
    private boolean checkSession() {
        if (session == null || !session.hasValidAccessToken()) {
            showError("Your session has expired. Please sign in again.");
            return false;
        }
        return true;
    }

    /**
     * Fetches the cart and replaces items with it. The screen first enters a loading state, with
     * the summary, empty and error views hidden and row buttons disabled through setProcessing.
     * Both reply paths clear busy and the spinners before anything else, so later requests can
     * start.
     */
    private void loadCart() {
        if (busy || !checkSession()) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        busy = true;
        cartLoaded = false;
        loading.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
        errorContainer.setVisibility(View.GONE);
        bottomSummary.setVisibility(View.GONE);
        clearButton.setEnabled(false);

        if (adapter != null) {
            adapter.setProcessing(true);
        }

        VolleyApiClient.getInstance(this).get(
                CART_INDEX,
                session.getAccessToken(),
                response -> {
                    busy = false;
                    loading.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);

                    // A reply without success set to true shows the server's message, or a default
                    // when it has none.
                    if (!response.optBoolean("success", false)) {
                        showError(response.optString("message", "Unable to load your cart."));
                        return;
                    }

                    JSONObject data = response.optJSONObject("data");

                    if (data == null) {
                        showError("Invalid cart response from server.");
                        return;
                    }

                    JSONArray array = data.optJSONArray("items");
                    JSONObject summary = data.optJSONObject("summary");

                    // Both the items array and the summary object are required. If either is
                    // missing, the old list is left untouched and the error view replaces it.
                    if (array == null || summary == null) {
                        showError("Incomplete cart response from server.");
                        return;
                    }

                    items.clear();

                    // Entries that are not JSON objects are skipped, so items can end up shorter
                    // than the array.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject rawItem = array.optJSONObject(i);

                        if (rawItem != null) {
                            items.add(rawItem);
                        }
                    }

                    adapter.setProcessing(false);
                    adapter.notifyDataSetChanged();
                    // cartLoaded is set before renderCart because the checkout decision there
                    // requires it.
                    cartLoaded = true;
                    renderCart(data, summary);
                },
                error -> {
                    busy = false;
                    loading.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                    showError(getErrorMessage(error));
                }
        );
    }

    /**
     * Draws the totals, the warning banner and the checkout button from the cart flags and the
     * summary. An empty items list shows the empty view and disables checkout without touching the
     * totals or the warning.
     */
    private void renderCart(JSONObject cart, JSONObject summary) {
        errorContainer.setVisibility(View.GONE);

        boolean empty = items.isEmpty();
        emptyContainer.setVisibility(empty ? View.VISIBLE : View.GONE);
        recycler.setVisibility(empty ? View.GONE : View.VISIBLE);
        bottomSummary.setVisibility(empty ? View.GONE : View.VISIBLE);
        clearButton.setEnabled(!empty && !busy);

        if (empty) {
            checkoutButton.setEnabled(false);
            return;
        }

        // money rounds to two places, so "12.345" becomes "12.35"; the discount is shown with a
        // minus sign in front.
        subtotal.setText("৳" + money(summary.optString("subtotal", "0.00")));
        discount.setText("−৳" + money(summary.optString("discount_total", "0.00")));
        grandTotal.setText("৳" + money(summary.optString("grand_total", "0.00")));

        boolean hasPriceChanges = cart.optBoolean("has_price_changes", false);
        boolean hasStockIssues = cart.optBoolean("has_stock_issues", false);
        boolean canCheckout = cart.optBoolean("can_checkout", false);

        StringBuilder warningText = new StringBuilder();

        if (hasPriceChanges) {
            warningText.append("Some product prices have changed. Review and update affected items.");
        }

        if (hasStockIssues) {
            if (warningText.length() > 0) {
                warningText.append("\n");
            }

            warningText.append("Some products have insufficient stock. Adjust quantities or remove them.");
        }

        // The generic message appears only when checkout is refused without either specific cause;
        // with both causes the banner holds two lines.
        if (!canCheckout && warningText.length() == 0) {
            warningText.append("Some cart items are not eligible for checkout.");
        }

        if (warningText.length() > 0) {
            warning.setText(warningText.toString());
            warning.setVisibility(View.VISIBLE);
        } else {
            warning.setVisibility(View.GONE);
        }

        // Local state is checked alongside the server flags. A price change or a stock issue
        // blocks checkout even when can_checkout is true.
        boolean safeForCheckout = canCheckout
                && !hasPriceChanges
                && !hasStockIssues
                && !busy
                && cartLoaded
                && !items.isEmpty();

        boolean hasPayableTotal = false;

        // Checkout also needs a grand total above zero: "0.00" disables it, and an unparsable
        // value counts as not payable.
        try {
            BigDecimal grandTotalValue = new BigDecimal(summary.optString("grand_total", "0"));
            hasPayableTotal = grandTotalValue.compareTo(BigDecimal.ZERO) > 0;
        } catch (NumberFormatException ignored) {
            hasPayableTotal = false;
        }

        boolean canProceedToCheckout = safeForCheckout && hasPayableTotal;

        checkoutButton.setEnabled(canProceedToCheckout);
        checkoutButton.setText(canProceedToCheckout
                ? "Proceed to Checkout"
                : "Checkout Unavailable");
    }

    /**
     * Adds delta (+1 or −1) to the line's decimal quantity and sends the new value. For example,
     * "2.000" with +1 sends "3.000", while "1.000" with −1 gives 0, which is below the minimum of
     * one, so nothing is sent. A missing or non-positive id, or a quantity that does not parse,
     * stops with a toast.
     */
    private void changeQuantity(JSONObject item, int delta) {
        if (busy || !cartLoaded || !checkSession()) {
            return;
        }

        int itemId = item.optInt("id", -1);

        if (itemId <= 0) {
            toast("Invalid cart item.");
            return;
        }

        BigDecimal currentQty;

        try {
            currentQty = new BigDecimal(item.optString("quantity", ""));
        } catch (NumberFormatException exception) {
            toast("Invalid cart quantity.");
            return;
        }

        BigDecimal newQty = currentQty.add(BigDecimal.valueOf(delta));

        if (newQty.compareTo(BigDecimal.ONE) < 0) {
            return;
        }

        JSONObject body = new JSONObject();

        try {
            body.put("cart_item_id", itemId);
            // The quantity is sent as text with three decimal places.
            body.put("quantity", newQty.setScale(3).toPlainString());
        } catch (JSONException exception) {
            toast("Unable to prepare the update request.");
            return;
        }

        sendMutation(CART_UPDATE, body, "Quantity updated successfully.");
    }

    /**
     * Asks for confirmation before removing a line, naming the product when it has a name. The
     * request is built only when Remove is pressed.
     */
    private void confirmRemove(JSONObject item) {
        if (busy || !cartLoaded) {
            return;
        }

        int itemId = item.optInt("id", -1);

        if (itemId <= 0) {
            toast("Invalid cart item.");
            return;
        }

        JSONObject product = item.optJSONObject("product");
        String productName = product == null
                ? "this product"
                : product.optString("name", "this product");

        new MaterialAlertDialogBuilder(this)
                .setTitle("Remove Product")
                .setMessage("Remove " + productName + " from your cart?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", (dialog, button) -> {
                    JSONObject body = new JSONObject();

                    try {
                        body.put("cart_item_id", itemId);
                    } catch (JSONException exception) {
                        toast("Unable to prepare the request.");
                        return;
                    }

                    sendMutation(CART_REMOVE, body, "Product removed successfully.");
                })
                .show();
    }

    /**
     * Offered only for a loaded, non-empty cart; the clear request goes out with an empty JSON
     * body.
     */
    private void confirmClear() {
        if (busy || !cartLoaded || items.isEmpty()) {
            return;
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle("Clear Shopping Cart")
                .setMessage("Remove all products from your shopping cart?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Clear Cart", (dialog, button) ->
                        sendMutation(CART_CLEAR, null, "Shopping cart cleared."))
                .show();
    }

    /**
     * Posts a cart change and reloads afterwards on success, on a server-reported failure and on a
     * transport error alike, so the list matches the server. busy is cleared before loadCart
     * because loadCart returns at once while it is set.
     */
    private void sendMutation(String endpoint, JSONObject body, String successMessage) {
        if (busy || !checkSession()) {
            return;
        }

        busy = true;
        adapter.setProcessing(true);
        clearButton.setEnabled(false);
        checkoutButton.setEnabled(false);

        // A null body becomes an empty JSON object.
        JSONObject requestBody = body == null ? new JSONObject() : body;

        VolleyApiClient.getInstance(this).post(
                endpoint,
                requestBody,
                session.getAccessToken(),
                response -> {
                    busy = false;

                    if (response.optBoolean("success", false)) {
                        toast(successMessage);
                        loadCart();
                        return;
                    }

                    toast(response.optString("message", "Cart update failed."));
                    loadCart();
                },
                error -> {
                    busy = false;
                    toast(getErrorMessage(error));
                    loadCart();
                }
        );
    }

    /**
     * Switches to the error view and resets cartLoaded, so row actions, clearing and checkout stay
     * blocked until a later load succeeds, even though setProcessing(false) re-enables the row
     * buttons.
     */
    private void showError(String message) {
        cartLoaded = false;
        loading.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        errorMessage.setText(message);
        errorContainer.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
        bottomSummary.setVisibility(View.GONE);
        recycler.setVisibility(View.GONE);
        clearButton.setEnabled(false);
        checkoutButton.setEnabled(false);

        if (adapter != null) {
            adapter.setProcessing(false);
        }
    }

    /**
     * Rounds a decimal string half up to two places; text that does not parse is shown as
     * received.
     */
    private String money(String value) {
        try {
            return new BigDecimal(value)
                    .setScale(2, RoundingMode.HALF_UP)
                    .toPlainString();
        } catch (Exception exception) {
            return value;
        }
    }

    /**
     * Picks a message in this order: no HTTP response means a network problem, 401 means an
     * expired session, then a non-empty "message" from a JSON body, and otherwise the status code,
     * as in "Cart request failed (HTTP 500).".
     */
    private String getErrorMessage(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;

        if (networkResponse == null) {
            return "Network error. Please check your connection.";
        }

        if (networkResponse.statusCode == 401) {
            return "Your session has expired. Please sign in again.";
        }

        if (networkResponse.data != null) {
            try {
                String raw = new String(
                        networkResponse.data,
                        StandardCharsets.UTF_8
                );

                JSONObject json = new JSONObject(raw);
                String message = json.optString("message", "");

                if (!message.isEmpty()) {
                    return message;
                }
            } catch (Exception ignored) {
            }
        }

        return String.format(Locale.US, "Cart request failed (HTTP %d).", networkResponse.statusCode);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
