/*
 * Shows the checkout screen for the customer's cart and places a Cash on Delivery order.
 * loadCheckout fetches the profile and the cart in parallel. Each reply renders its part, sets its
 * loaded and valid flags, and calls completeRequest, which counts down pendingRequests and decides
 * again whether Place Order may be enabled. Placing an order goes through a confirmation dialog to
 * submitOrder, which posts with no body. It then either opens the order summary or, on any unclear
 * outcome, locks the screen in an uncertain state that blocks further loads and submissions.
 * loadGeneration stamps each load so that late replies from an earlier load are dropped.
 */
package com.lordatix.sharkerdrug;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckoutActivity extends AppCompatActivity {

    private VolleyApiClient api;
    private CustomerSessionManager session;

    private MaterialButton backButton;
    private MaterialButton placeOrderButton;
    private MaterialButton retryButton;

    private SwipeRefreshLayout refreshLayout;
    private ProgressBar loading;

    private TextView recipientName;
    private TextView recipientPhone;
    private TextView deliveryAddress;
    private TextView addressWarning;

    private TextView itemCount;
    private TextView subtotal;
    private TextView discount;
    private TextView deliveryCharge;
    private TextView grandTotal;
    private TextView bottomTotal;
    private TextView errorText;

    private LinearLayout itemsContainer;

    /**
     * Each is set only when the matching response was read and rendered, and both must be true
     * before an order can be placed.
     */
    private boolean profileLoaded = false;
    private boolean cartLoaded = false;
    /**
     * Content checks. Delivery needs a name, phone and address; the cart needs items, a positive
     * total and no problems reported by the server.
     */
    private boolean deliveryValid = false;
    private boolean cartValid = false;
    /**
     * True while the place-order request is in flight.
     */
    private boolean submitting = false;
    /**
     * Set when the order result is unknown. From then on loading, refreshing and ordering are all
     * blocked for the rest of this activity.
     */
    private boolean submissionUncertain = false;
    /**
     * Set after the server confirms an order, which also blocks any further load or submit.
     */
    private boolean orderCompleted = false;
    /**
     * Incremented by each loadCheckout call; callbacks compare the value they captured against it.
     */
    private int loadGeneration = 0;
    /**
     * Number of checkout fetches still outstanding. It is set to 2 at the start of each load.
     */
    private int pendingRequests = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        backButton = findViewById(R.id.checkoutBack);
        placeOrderButton = findViewById(R.id.checkoutPlaceOrder);
        retryButton = findViewById(R.id.checkoutRetry);

        refreshLayout = findViewById(R.id.checkoutRefresh);
        loading = findViewById(R.id.checkoutLoading);

        recipientName = findViewById(R.id.checkoutRecipientName);
        recipientPhone = findViewById(R.id.checkoutRecipientPhone);
        deliveryAddress = findViewById(R.id.checkoutDeliveryAddress);
        addressWarning = findViewById(R.id.checkoutAddressWarning);

        itemCount = findViewById(R.id.checkoutItemCount);

        subtotal = findViewById(R.id.checkoutSubtotal);
        discount = findViewById(R.id.checkoutDiscount);
        deliveryCharge = findViewById(R.id.checkoutDeliveryCharge);
        grandTotal = findViewById(R.id.checkoutGrandTotal);
        bottomTotal = findViewById(R.id.checkoutBottomTotal);

        errorText = findViewById(R.id.checkoutError);
        itemsContainer = findViewById(R.id.checkoutItemsContainer);

        // A missing or expired token, or a session store that cannot be opened, closes the screen
        // with a toast before any request is sent.
        try {
            session = new CustomerSessionManager(this);

            if (!session.hasValidAccessToken()) {
                Toast.makeText(
                        this,
                        "Please log in to continue.",
                        Toast.LENGTH_LONG
                ).show();

                finish();
                return;
            }

            // The API client is created only after the token check passes, so api is set whenever
            // the listeners below can run.
            api = VolleyApiClient.getInstance(this);
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            Toast.makeText(
                    this,
                    "Unable to access your secure session.",
                    Toast.LENGTH_LONG
            ).show();

            finish();
            return;
        }

        backButton.setOnClickListener(v -> finish());
        // System back does what the Back button does, so it is ignored while Back is disabled.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (backButton.isEnabled()) {
                    finish();
                }
            }
        });
        // Retry starts a new load, which loadCheckout itself refuses while an order is pending,
        // uncertain or done.
        retryButton.setOnClickListener(v -> loadCheckout());

        refreshLayout.setOnRefreshListener(() -> {
            // While an order is in flight or its result is unknown, pull-to-refresh only stops the
            // spinner and does not reload.
            if (submitting || submissionUncertain) {
                refreshLayout.setRefreshing(false);
                return;
            }

            loadCheckout();
        });

        placeOrderButton.setOnClickListener(
                v -> confirmPlaceOrder()
        );

        loadCheckout();
    }

    private void loadCheckout() {
        if (submitting || submissionUncertain || orderCompleted) {
            return;
        }

        // Responses from an older load are ignored.
        int generation = ++loadGeneration;

        // All flags are reset before the requests go out, so Place Order stays disabled until both
        // new replies are in. For example, if only the profile reply succeeds, cartLoaded stays
        // false and the button stays off.
        profileLoaded = false;
        cartLoaded = false;
        deliveryValid = false;
        cartValid = false;
        pendingRequests = 2;

        recipientName.setText("Loading...");
        recipientPhone.setText("");
        deliveryAddress.setText("");
        addressWarning.setVisibility(View.GONE);

        itemCount.setText("Loading items...");
        itemsContainer.removeAllViews();

        subtotal.setText("—");
        discount.setText("—");
        deliveryCharge.setText("৳0.00");
        grandTotal.setText("—");
        bottomTotal.setText("Total: —");

        errorText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        loading.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(true);

        // Disables Place Order right away, since the flags were just cleared.
        updatePlaceOrderButton();

        // The two requests are independent and may finish in either order. Each current callback
        // calls completeRequest, even on failure, so the counter reaches zero.
        api.get(
                "customer-auth/profile.php",
                session.getAccessToken(),
                response -> {
                    // A stale reply from an older load, or one that arrives after the activity
                    // closed, is dropped without touching the current load's counter.
                    if (!isCurrent(generation)) {
                        return;
                    }

                    if (response.optBoolean("success", false)) {
                        JSONObject data = response.optJSONObject("data");
                        JSONObject customer = data == null
                                ? null
                                : data.optJSONObject("customer");

                        if (customer != null) {
                            renderProfile(customer);
                            profileLoaded = true;
                        } else {
                            showError(
                                    "Invalid customer profile response."
                            );
                        }
                    } else {
                        // Uses the server's message, or the default text when the message key is
                        // missing.
                        showError(response.optString(
                                "message",
                                "Unable to load delivery details."
                        ));
                    }

                    completeRequest();
                },
                error -> {
                    if (!isCurrent(generation)) {
                        return;
                    }

                    showError(
                            "Unable to load delivery details. " +
                                    "Please retry."
                    );

                    completeRequest();
                }
        );

        api.get(
                "customer-cart/index.php",
                session.getAccessToken(),
                response -> {
                    if (!isCurrent(generation)) {
                        return;
                    }

                    if (response.optBoolean("success", false)) {
                        JSONObject data = response.optJSONObject("data");

                        if (data != null) {
                            renderCart(data);
                            cartLoaded = true;
                        } else {
                            showError("Invalid cart response.");
                        }
                    } else {
                        showError(response.optString(
                                "message",
                                "Unable to load shopping cart."
                        ));
                    }

                    completeRequest();
                },
                error -> {
                    if (!isCurrent(generation)) {
                        return;
                    }

                    showError(
                            "Unable to load shopping cart. " +
                                    "Please retry."
                    );

                    completeRequest();
                }
        );
    }

    /**
     * Shows placeholder text for blank fields, and sets deliveryValid only when name, phone and
     * address are all non-blank after trimming.
     */
    private void renderProfile(JSONObject profile) {
        String name = profile.optString("name", "").trim();
        String phone = profile.optString("phone", "").trim();
        // A customer without a saved address gets a JSON null, which optString would turn into
        // the text "null".
        String address = profile.isNull("address") ? "" : profile.optString("address", "").trim();

        recipientName.setText(
                name.isEmpty() ? "Name not provided" : name
        );

        recipientPhone.setText(
                phone.isEmpty()
                        ? "Phone not provided"
                        : phone
        );

        deliveryAddress.setText(
                address.isEmpty()
                        ? "Address not provided"
                        : address
        );

        deliveryValid =
                !name.isEmpty() &&
                        !phone.isEmpty() &&
                        !address.isEmpty();

        if (!deliveryValid) {
            addressWarning.setText(
                    "Your delivery details are incomplete. " +
                            "Please update your customer profile " +
                            "before ordering."
            );

            addressWarning.setVisibility(View.VISIBLE);
        } else {
            addressWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the item rows and the totals from the cart data and decides cartValid. A missing
     * items array or summary leaves the cart invalid and the rows as they were.
     */
    private void renderCart(JSONObject cart) {
        JSONArray items = cart.optJSONArray("items");
        JSONObject summary = cart.optJSONObject("summary");

        if (items == null || summary == null) {
            cartValid = false;
            showError("Invalid cart information.");
            return;
        }

        itemsContainer.removeAllViews();

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);

            // Entries that are not objects get no row but still count toward items.length() in the
            // checks below.
            if (item == null) {
                continue;
            }

            // Prefers product_name, then name, then the literal Product.
            String name = item.optString(
                    "product_name",
                    item.optString("name", "Product")
            );

            String quantity = item.optString("quantity", "");
            String lineTotal = item.optString("line_total", "");

            TextView line = new TextView(this);

            // Each item becomes one two-line TextView. For example, quantity 2 with line_total
            // 150.00 reads the name, then "Qty: 2 • ৳150.00"; the total part is left out when
            // line_total is blank.
            line.setText(
                    name + "\nQty: " + quantity +
                            (lineTotal.isEmpty()
                                    ? ""
                                    : "   •   " + money(lineTotal))
            );

            // setTextSize takes sp, while setPadding below takes raw pixels.
            line.setTextSize(13);
            line.setTextColor(Color.parseColor("#173E36"));
            line.setPadding(0, 12, 0, 12);

            itemsContainer.addView(line);
        }

        // Uses the server's total_items count, falling back to the number of array entries.
        itemCount.setText(
                summary.optInt("total_items", items.length())
                        + " cart item(s)"
        );

        String subtotalText = summary.optString("subtotal", "");
        String discountText =
                summary.optString("discount_total", "");

        String grandTotalText =
                summary.optString("grand_total", "");

        subtotal.setText(money(subtotalText));
        // The discount is shown with a minus sign in front of the formatted amount.
        discount.setText("-" + money(discountText));
        // Delivery is shown as zero, and the other totals come from the server summary as they
        // are.
        deliveryCharge.setText("৳0.00");
        grandTotal.setText(money(grandTotalText));

        bottomTotal.setText(
                "Total: " + money(grandTotalText)
        );

        boolean canCheckout =
                cart.optBoolean("can_checkout", false);

        boolean hasPriceChanges =
                cart.optBoolean("has_price_changes", false);

        boolean hasStockIssues =
                cart.optBoolean("has_stock_issues", false);

        boolean grandTotalPositive = false;

        // A blank or non-numeric grand total throws NumberFormatException and leaves
        // grandTotalPositive false, so the cart counts as invalid. For example, 0.00 also fails,
        // while 120.50 passes.
        try {
            grandTotalPositive =
                    new BigDecimal(grandTotalText)
                            .compareTo(BigDecimal.ZERO) > 0;
        } catch (NumberFormatException ignored) {
        }

        cartValid =
                items.length() > 0 &&
                        canCheckout &&
                        !hasPriceChanges &&
                        !hasStockIssues &&
                        grandTotalPositive;

        if (!cartValid) {
            showError(
                    "Your cart needs attention. " +
                            "Return to Cart and resolve any stock " +
                            "or price issues."
            );
        }
    }

    /**
     * Math.max keeps the counter from going below zero. The spinner and refresh indicator stop
     * only once both fetches of the current load have finished.
     */
    private void completeRequest() {
        pendingRequests = Math.max(0, pendingRequests - 1);

        if (pendingRequests == 0) {
            loading.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
        }

        updatePlaceOrderButton();
    }

    private void updatePlaceOrderButton() {
        // Recomputes the button from all flags at once, so callers only need to change a flag and
        // call this.
        boolean enabled =
                profileLoaded &&
                        cartLoaded &&
                        deliveryValid &&
                        cartValid &&
                        pendingRequests == 0 &&
                        !submitting &&
                        !submissionUncertain &&
                        !orderCompleted;

        placeOrderButton.setEnabled(enabled);
    }

    private void confirmPlaceOrder() {
        // The dialog opens only while the button's conditions hold.
        if (!placeOrderButton.isEnabled()) {
            return;
        }

        // The message quotes the total shown at the bottom of the screen, so the amount the user
        // confirms matches what they see.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Confirm Your Order")
                .setMessage(
                        "Place this order using Cash on Delivery?\n\n" +
                                bottomTotal.getText() +
                                "\n\nYour saved delivery address will be used."
                )
                .setNegativeButton("Cancel", null)
                .setPositiveButton(
                        "Place Order",
                        (dialog, which) -> submitOrder()
                )
                .show();
    }

    private void submitOrder() {
        // Every condition is checked again because the state may have changed while the
        // confirmation dialog was open.
        if (
                submitting ||
                        submissionUncertain ||
                        orderCompleted ||
                        !profileLoaded ||
                        !cartLoaded ||
                        !deliveryValid ||
                        !cartValid ||
                        pendingRequests != 0
        ) {
            return;
        }

        submitting = true;
        updatePlaceOrderButton();
        loading.setVisibility(View.VISIBLE);

        // Refresh and Back are disabled, so the screen cannot be reloaded or left mid-request.
        // System back follows backButton.isEnabled.
        refreshLayout.setEnabled(false);
        backButton.setEnabled(false);

        api.postWithoutBody(
                "customer-checkout/place-order.php",
                session.getAccessToken(),
                response -> {
                    // If the activity has closed, the reply is dropped.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    submitting = false;
                    loading.setVisibility(View.GONE);

                    // Only a success flag together with an order object counts as placed. Any
                    // other reply, even a successful one without order data, is treated as
                    // uncertain because the order may or may not exist.
                    if (response.optBoolean("success", false)) {
                        JSONObject data =
                                response.optJSONObject("data");

                        JSONObject order =
                                data == null
                                        ? null
                                        : data.optJSONObject(
                                        "order"
                                );

                        if (order != null) {
                            orderCompleted = true;
                            updatePlaceOrderButton();
                            showOrderSuccess(order);
                            return;
                        }
                    }

                    markSubmissionUncertain();
                },
                error -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    // A network or HTTP error is also treated as uncertain, since the server may
                    // have created the order before the reply failed.
                    submitting = false;
                    loading.setVisibility(View.GONE);
                    markSubmissionUncertain();
                }
        );
    }

    /**
     * Keeps ordering and refreshing disabled for the rest of this activity but enables Back again.
     * The dialog cannot be cancelled and closes only by returning to the cart.
     */
    private void markSubmissionUncertain() {
        submissionUncertain = true;

        updatePlaceOrderButton();
        refreshLayout.setEnabled(false);
        backButton.setEnabled(true);

        new MaterialAlertDialogBuilder(this)
                .setTitle("Order Status Not Confirmed")
                .setMessage(
                        "We could not confirm whether your order was " +
                                "placed.\n\n" +
                                "Please check your orders or contact the " +
                                "shop before attempting to place another " +
                                "order. Do not submit the same order again " +
                                "yet."
                )
                .setCancelable(false)
                .setPositiveButton(
                        "Return to Cart",
                        (dialog, which) -> finish()
                )
                .show();
    }

    /**
     * Opens the order summary when the server returned a positive id. Otherwise, or if that screen
     * cannot be started, it shows the order number in a dialog whose only button closes checkout.
     */
    private void showOrderSuccess(JSONObject order) {
        // optInt gives 0 when id is missing or not numeric, which the check below treats as having
        // no id.
        int orderId = order.optInt("id", 0);
        String orderNumber =
                order.optString("order_number", "");

        if (orderId <= 0) {
            backButton.setEnabled(true);

            new MaterialAlertDialogBuilder(this)
                    .setTitle("Order Placed Successfully")
                    .setMessage(
                            "Your order was created successfully.\n\n" +
                                    "Order Number: " + orderNumber +
                                    "\n\nWe couldn't open the order summary " +
                                    "because the server did not return an " +
                                    "order ID.\n\nPlease check your order " +
                                    "history."
                    )
                    .setCancelable(false)
                    .setPositiveButton(
                            "OK",
                            (dialog, which) -> finish()
                    )
                    .show();

            return;
        }

        Intent intent = new Intent(
                this,
                OrderSuccessActivity.class
        );

        intent.putExtra(OrderSuccessActivity.EXTRA_ORDER_ID, orderId);

        try {
            startActivity(intent);
            // Checkout finishes only after the summary has started, so Back from the summary does
            // not land here.
            finish();
        } catch (Exception e) {
            backButton.setEnabled(true);

            new MaterialAlertDialogBuilder(this)
                    .setTitle("Order Placed Successfully")
                    .setMessage(
                            "Your order was created successfully.\n\n" +
                                    "Order Number: " + orderNumber +
                                    "\n\nUnable to open the order summary.\n" +
                                    "Please check your order history."
                    )
                    .setCancelable(false)
                    .setPositiveButton(
                            "OK",
                            (dialog, which) -> finish()
                    )
                    .show();
        }
    }

    /**
     * A callback is current only if no newer load has begun and the activity is still alive.
     */
    private boolean isCurrent(int generation) {
        return generation == loadGeneration &&
                !isFinishing() &&
                !isDestroyed();
    }

    /**
     * Any error also shows Retry, and a later error replaces the text of an earlier one.
     */
    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Puts the taka sign in front of the server's amount text unchanged, or shows a dash for null
     * or blank. For example, 250.00 becomes ৳250.00.
     */
    private String money(String value) {
        return value == null || value.trim().isEmpty()
                ? "—"
                : "৳" + value;
    }
}
