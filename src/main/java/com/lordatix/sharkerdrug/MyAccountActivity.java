/*
 * Shows a signed-in customer's account screen with name, code and phone, order totals, per-status
 * order counts and a short list of recent orders, plus links to other account screens and a logout
 * option. onCreate binds views and listeners before it builds the session manager and API client,
 * so the screen still renders and shows an error if that setup throws. refreshAccount starts a
 * dashboard request and a profile request together under one generation number. Each callback
 * checks that number, decrements a shared pending counter and fills its own part of the screen,
 * and the loader is hidden only once both requests have answered. Logout asks the server to revoke
 * the session, and local state is cleared only after a confirmed revocation or after the user
 * picks device-only sign-out.
 */
package com.lordatix.sharkerdrug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAccountActivity extends AppCompatActivity {

    /**
     * Both paths are relative and are passed to the API client together with the current access
     * token.
     */
    private static final String PROFILE_ENDPOINT = "customer-auth/profile.php";
    private static final String DASHBOARD_ENDPOINT = "customer-dashboard/index.php";

    private MaterialButton backButton;
    private MaterialButton refreshButton;
    private ProgressBar loadingView;
    private TextView errorView;

    private TextView customerName;
    private TextView customerCode;
    private TextView customerPhone;

    private TextView totalOrders;
    private TextView totalOrderValue;
    private TextView totalPaid;
    private TextView totalDue;

    private TextView pending;
    private TextView confirmed;
    private TextView processing;
    private TextView ready;
    private TextView shipped;
    private TextView delivered;
    private TextView cancelled;
    private TextView rejected;

    private RecyclerView recentOrdersList;
    private TextView recentEmpty;
    private TextView viewAllOrders;

    private CustomerSessionManager session;
    private VolleyApiClient api;

    private CustomerOrdersAdapter recentOrdersAdapter;
    /**
     * Raised on every refresh that gets past the session checks; each callback holds the value
     * from when it was sent and does nothing once a newer refresh has started.
     */
    private int requestGeneration = 0;
    /**
     * Outstanding requests in the current refresh, set to 2 because each refresh sends two
     * requests; reaching 0 hides the loader and re-enables the refresh button.
     */
    private int pendingRequests = 0;
    /**
     * True while a logout request or local sign-out is running, so repeat taps on the logout
     * option are ignored; every failure path resets it so the user can try again.
     */
    private boolean logoutInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);

        bindViews();
        setupRecentOrders();
        setupNavigation();

        // If either constructor throws, the field it would set stays null; refreshAccount and
        // performLogout test for null, so the screen shows an error instead of sending requests.
        try {
            session = new CustomerSessionManager(this);
            api = VolleyApiClient.getInstance(this);
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            showError("Unable to access your secure customer session.");
            return;
        }

        refreshAccount();
    }

    private void bindViews() {
        backButton = findViewById(R.id.accountBack);
        refreshButton = findViewById(R.id.accountRefreshButton);
        loadingView = findViewById(R.id.accountLoading);
        errorView = findViewById(R.id.accountError);

        customerName = findViewById(R.id.accountCustomerName);
        customerCode = findViewById(R.id.accountCustomerCode);
        customerPhone = findViewById(R.id.accountCustomerPhone);

        totalOrders = findViewById(R.id.accountTotalOrders);
        totalOrderValue = findViewById(R.id.accountTotalOrderValue);
        totalPaid = findViewById(R.id.accountTotalPaid);
        totalDue = findViewById(R.id.accountTotalDue);

        pending = findViewById(R.id.accountPending);
        confirmed = findViewById(R.id.accountConfirmed);
        processing = findViewById(R.id.accountProcessing);
        ready = findViewById(R.id.accountReady);
        shipped = findViewById(R.id.accountShipped);
        delivered = findViewById(R.id.accountDelivered);
        cancelled = findViewById(R.id.accountCancelled);
        rejected = findViewById(R.id.accountRejected);

        recentOrdersList = findViewById(R.id.accountRecentOrders);
        recentEmpty = findViewById(R.id.accountRecentEmpty);
        viewAllOrders = findViewById(R.id.accountViewAllOrders);
    }

    private void setupRecentOrders() {
        recentOrdersAdapter = new CustomerOrdersAdapter(orderId -> {
            // Rows report an order id; ids of zero or below are dropped, so only positive ids
            // reach OrderSuccessActivity.
            if (orderId <= 0) return;
            Intent intent = new Intent(this, OrderSuccessActivity.class);
            intent.putExtra(OrderSuccessActivity.EXTRA_ORDER_ID, orderId);
            startActivity(intent);
        });

        recentOrdersList.setLayoutManager(new LinearLayoutManager(this));
        recentOrdersList.setAdapter(recentOrdersAdapter);
        // Turns off the list's own nested scrolling so it does not scroll separately from the page
        // around it.
        recentOrdersList.setNestedScrollingEnabled(false);
    }

    private void setupNavigation() {
        backButton.setOnClickListener(view -> finish());
        refreshButton.setOnClickListener(view -> refreshAccount());

        viewAllOrders.setOnClickListener(view -> openOrders());

        findViewById(R.id.accountOptionOrders).setOnClickListener(view -> openOrders());
        // Invoices open the same order list as the Orders option.
        findViewById(R.id.accountOptionInvoices).setOnClickListener(view -> openOrders());

        findViewById(R.id.accountOptionProfile).setOnClickListener(view ->
                startActivity(new Intent(this, MyProfileActivity.class)));

        findViewById(R.id.accountOptionAddress).setOnClickListener(view ->
                startActivity(new Intent(this, DeliveryAddressesActivity.class)));

        findViewById(R.id.accountOptionPassword).setOnClickListener(view ->
                startActivity(new Intent(this, ChangePasswordActivity.class)));

        findViewById(R.id.accountOptionSupport).setOnClickListener(view ->
                startActivity(new Intent(this, ContactSupportActivity.class)));

        findViewById(R.id.accountOptionLogout).setOnClickListener(view ->
                showLogoutConfirmation());
    }

    private void openOrders() {
        startActivity(new Intent(this, MyOrdersActivity.class));
    }

    private void showUnavailable(String featureName) {
        Toast.makeText(this, featureName + " will be connected in a later step.", Toast.LENGTH_SHORT).show();
    }

    private void showLogoutConfirmation() {
        // Stops a second confirmation dialog from opening while a logout is already running.
        if (logoutInProgress) return;

        new MaterialAlertDialogBuilder(this)
                .setTitle("Logout")
                .setMessage("Are you sure you want to log out of your account?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Logout", (dialog, which) -> performLogout())
                .show();
    }

    private void performLogout() {
        // Checked again here because the Retry button in the error dialog calls this directly,
        // without going through the confirmation dialog.
        if (logoutInProgress) return;
        if (session == null || api == null) {
            Toast.makeText(this, "Secure session is unavailable.", Toast.LENGTH_LONG).show();
            return;
        }

        logoutInProgress = true;
        // The token is read before anything is cleared, so the server is asked to revoke the
        // session this device holds.
        final String accessToken = session.getAccessToken();
        Toast.makeText(this, "Logging out...", Toast.LENGTH_SHORT).show();

        api.post("customer-auth/logout.php", new JSONObject(), accessToken, response -> {
            // A reply that arrives after the screen closes changes nothing.
            if (isFinishing() || isDestroyed()) return;

            JSONObject data = response.optJSONObject("data");
            // Logout counts as done only when success is true and data.session_revoked is true;
            // for example, a reply of success true with an empty data object shows the try-again
            // toast instead.
            boolean revoked = response.optBoolean("success", false)
                    && data != null
                    && data.optBoolean("session_revoked", false);

            if (revoked) {
                completeLocalLogout();
            } else {
                logoutInProgress = false;
                Toast.makeText(this, "Logout could not be confirmed. Please try again.", Toast.LENGTH_LONG).show();
            }
        }, error -> {
            if (isFinishing() || isDestroyed()) return;
            // Reset before the dialog so that both Retry and a later tap on the logout option can
            // start a new attempt.
            logoutInProgress = false;

            // Retry calls performLogout again, while the neutral button clears only the local
            // session, with no server confirmation.
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Unable to contact server")
                    .setMessage("The server could not confirm logout. You can try again, or sign out of this device only. Device-only sign-out does not guarantee server session revocation.")
                    .setNegativeButton("Cancel", null)
                    .setNeutralButton("Sign out on device", (dialog, which) -> completeLocalLogout())
                    .setPositiveButton("Retry", (dialog, which) -> performLogout())
                    .show();
        });
    }

    private void completeLocalLogout() {
        // clearSession reports whether local state was removed; on false the user stays on this
        // screen with logout enabled again, rather than reaching login with a session still
        // stored.
        if (!session.clearSession()) {
            logoutInProgress = false;
            Toast.makeText(this, "Unable to clear the secure session. Please try again.", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes this activity and all others in the task, so
        // Back from the login screen cannot return to account screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void refreshAccount() {
        // These early returns leave the generation, the counter and the loader untouched, so a
        // refresh that is already in flight still completes normally.
        if (session == null || api == null) {
            showError("Customer session is unavailable.");
            return;
        }

        if (!session.hasValidAccessToken()) {
            showError("Your session has expired. Please sign in again.");
            return;
        }

        // The new generation turns replies from any earlier refresh into no-ops, and the counter
        // is set back to 2 so a count left over from an abandoned refresh cannot carry over.
        int generation = ++requestGeneration;
        pendingRequests = 2;
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        refreshButton.setEnabled(false);

        // Placeholders are shown first so values from an earlier refresh never mix with a new
        // partial result.
        resetDashboard();
        loadDashboard(generation);
        loadProfile(generation);
    }

    private void loadDashboard(int generation) {
        api.get(DASHBOARD_ENDPOINT, session.getAccessToken(), response -> {
            if (!isCurrent(generation)) return;
            // The counter drops before any validation, so a rejected or malformed reply still
            // counts as answered and cannot leave the loader showing.
            finishRequest();

            if (!response.optBoolean("success", false)) {
                // The server's message is shown when the reply has one; otherwise the default text
                // is used.
                showError(response.optString("message", "Unable to load your dashboard."));
                return;
            }

            JSONObject data = response.optJSONObject("data");
            if (data == null) {
                showError("Invalid dashboard response.");
                return;
            }

            JSONObject overview = data.optJSONObject("overview");
            JSONObject breakdown = data.optJSONObject("order_status_breakdown");
            JSONArray recentOrders = data.optJSONArray("recent_orders");

            // All three sections are required; if any is missing, nothing is bound and the
            // placeholders from resetDashboard stay on screen.
            if (overview == null || breakdown == null || recentOrders == null) {
                showError("Dashboard information is incomplete.");
                return;
            }

            bindDashboard(overview, breakdown, recentOrders);

            // Name and code from the dashboard overwrite the header only when non-blank; profile
            // always writes them, so the header shows whichever reply arrives last.
            JSONObject customer = data.optJSONObject("customer");
            if (customer != null) {
                String name = customer.optString("name", "");
                if (!name.trim().isEmpty()) customerName.setText(name);

                String code = customer.optString("customer_code", "");
                if (!code.trim().isEmpty()) customerCode.setText("Customer ID: " + code);
            }
        }, error -> {
            if (!isCurrent(generation)) return;
            finishRequest();
            showError(getErrorMessage(error));
        });
    }

    private void loadProfile(int generation) {
        api.get(PROFILE_ENDPOINT, session.getAccessToken(), response -> {
            if (!isCurrent(generation)) return;
            finishRequest();

            if (!response.optBoolean("success", false)) {
                showError(response.optString("message", "Unable to load customer profile."));
                return;
            }

            JSONObject data = response.optJSONObject("data");
            // A missing data object and a missing customer object end in the same error.
            JSONObject customer = data == null ? null : data.optJSONObject("customer");
            if (customer == null) {
                showError("Customer profile is unavailable.");
                return;
            }

            String name = customer.optString("name", "");
            String code = customer.optString("customer_code", "");
            String phone = customer.optString("phone", "");

            // Blank fields fall back to fixed text, and a blank phone empties that line.
            customerName.setText(name.trim().isEmpty() ? "Customer" : name);
            customerCode.setText(code.trim().isEmpty() ? "Customer account" : "Customer ID: " + code);
            customerPhone.setText(phone.trim().isEmpty() ? "" : phone);
        }, error -> {
            if (!isCurrent(generation)) return;
            finishRequest();
            showError(getErrorMessage(error));
        });
    }

    private void bindDashboard(JSONObject overview, JSONObject breakdown, JSONArray recentOrders) {
        totalOrders.setText(String.valueOf(overview.optInt("total_orders", 0)));
        // Amounts stay strings and are shown as sent, without parsing; the total_spent field fills
        // the Paid tile.
        totalOrderValue.setText(money(overview.optString("total_ordered_amount", "0.00")));
        totalPaid.setText(money(overview.optString("total_spent", "0.00")));
        totalDue.setText(money(overview.optString("total_due", "0.00")));

        // A status missing from the breakdown shows a count of 0.
        setStatus(pending, "Pending", breakdown.optInt("pending", 0));
        setStatus(confirmed, "Confirmed", breakdown.optInt("confirmed", 0));
        setStatus(processing, "Processing", breakdown.optInt("processing", 0));
        setStatus(ready, "Ready", breakdown.optInt("ready", 0));
        setStatus(shipped, "Shipped", breakdown.optInt("shipped", 0));
        setStatus(delivered, "Delivered", breakdown.optInt("delivered", 0));
        setStatus(cancelled, "Cancelled", breakdown.optInt("cancelled", 0));
        setStatus(rejected, "Rejected", breakdown.optInt("rejected", 0));

        recentOrdersAdapter.setOrders(recentOrders);
        // The empty label appears only after a successful bind with no recent orders;
        // resetDashboard keeps it hidden while loading.
        recentEmpty.setVisibility(recentOrders.length() == 0 ? View.VISIBLE : View.GONE);
    }

    private void setStatus(TextView view, String label, int count) {
        // Shows the label and the count on two lines; for example, Pending with 3 gives Pending, a
        // line break, then 3.
        view.setText(label + "\n" + count);
    }

    /**
     * Null or blank input gives a dash; otherwise the trimmed text gets the currency sign in front
     * and no number formatting, so 1250.50 shows as the sign followed by 1250.50.
     */
    private String money(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) return "—";
        return "৳" + clean;
    }

    private void resetDashboard() {
        totalOrders.setText("—");
        totalOrderValue.setText("—");
        totalPaid.setText("—");
        totalDue.setText("—");

        setStatus(pending, "Pending", 0);
        setStatus(confirmed, "Confirmed", 0);
        setStatus(processing, "Processing", 0);
        setStatus(ready, "Ready", 0);
        setStatus(shipped, "Shipped", 0);
        setStatus(delivered, "Delivered", 0);
        setStatus(cancelled, "Cancelled", 0);
        setStatus(rejected, "Rejected", 0);

        recentOrdersAdapter.clearOrders();
        recentEmpty.setVisibility(View.GONE);
    }

    private void finishRequest() {
        // Clamped at 0 so an extra call cannot push the count below zero; in a refresh the first
        // reply takes it from 2 to 1 and leaves the loader showing, and the second reply takes it
        // to 0.
        pendingRequests = Math.max(0, pendingRequests - 1);
        if (pendingRequests == 0) {
            loadingView.setVisibility(View.GONE);
            refreshButton.setEnabled(true);
        }
    }

    private void showError(String message) {
        // The loader is left as it is here; a later error replaces the earlier text, so only the
        // latest message shows.
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    // Responses from an older refresh, or arriving after the screen closed, are ignored.
    private boolean isCurrent(int generation) {
        return generation == requestGeneration && !isFinishing() && !isDestroyed();
    }

    private String getErrorMessage(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        // A null networkResponse means no HTTP response was received at all.
        if (response == null) return "Network error. Please check your connection.";
        if (response.statusCode == 401) return "Your session has expired. Please sign in again.";

        // A JSON body with a non-blank message wins over the generic text, and a body that does
        // not parse falls through; for example, a 500 with an HTML body gives the HTTP 500 text.
        if (response.data != null) {
            try {
                JSONObject json = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
                String message = json.optString("message", "");
                if (!message.trim().isEmpty()) {
                    return message;
                }
            } catch (Exception ignored) {
            }
        }

        // Locale.US keeps the status code in ASCII digits whatever the device locale is.
        return String.format(Locale.US, "Unable to load account information (HTTP %d).", response.statusCode);
    }
}
