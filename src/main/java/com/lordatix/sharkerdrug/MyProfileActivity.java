/*
 * Shows the signed-in customer's profile, fetched from the profile endpoint with the stored access
 * token, and lets the user go back, reload, or open the password-change screen. onCreate binds the
 * views, wires the buttons, builds the session and API client, then starts the first load.
 * loadProfile tags each request with a generation number so that only the newest reply, arriving
 * while the activity is alive, touches the screen. A successful reply is checked step by step
 * before bindProfile fills the text views, putting fallback text in place of missing values.
 * Failures go through getErrorMessage, which prefers a message from the server's JSON body.
 */
package com.lordatix.sharkerdrug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import org.json.JSONObject;

public class MyProfileActivity extends AppCompatActivity {
    private static final String PROFILE_ENDPOINT = "customer-auth/profile.php";

    private MaterialButton backButton;
    private MaterialButton refreshButton;
    private MaterialButton changePasswordButton;
    private ProgressBar loadingView;
    private TextView errorView;
    private TextView profileName;
    private TextView profileCustomerCode;
    private TextView profileMemberSince;
    private TextView profileFullName;
    private TextView profilePhone;
    private TextView profileEmail;
    private TextView profileAddress;
    private TextView profileUsername;
    private TextView profileAccountStatus;
    private TextView profileLastLogin;

    private CustomerSessionManager session;
    private VolleyApiClient api;
    /**
     * Incremented for each request in loadProfile; callbacks compare the value they captured
     * against it, so replies from superseded requests are ignored.
     */
    private int requestGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        bindViews();
        backButton.setOnClickListener(view -> finish());
        refreshButton.setOnClickListener(view -> loadProfile());
        changePasswordButton.setOnClickListener(view ->
                startActivity(new Intent(this, ChangePasswordActivity.class)));

        // Whichever object fails to build stays null, so no load starts here and later refresh
        // taps stop at the null check in loadProfile.
        try {
            session = new CustomerSessionManager(this);
            api = VolleyApiClient.getInstance(this);
        } catch (GeneralSecurityException | IOException | RuntimeException exception) {
            showError("Unable to access your secure customer session.");
            return;
        }

        loadProfile();
    }

    private void bindViews() {
        backButton = findViewById(R.id.profileBack);
        refreshButton = findViewById(R.id.profileRefresh);
        changePasswordButton = findViewById(R.id.profileChangePassword);
        loadingView = findViewById(R.id.profileLoading);
        errorView = findViewById(R.id.profileError);
        profileName = findViewById(R.id.profileName);
        profileCustomerCode = findViewById(R.id.profileCustomerCode);
        profileMemberSince = findViewById(R.id.profileMemberSince);
        profileFullName = findViewById(R.id.profileFullName);
        profilePhone = findViewById(R.id.profilePhone);
        profileEmail = findViewById(R.id.profileEmail);
        profileAddress = findViewById(R.id.profileAddress);
        profileUsername = findViewById(R.id.profileUsername);
        profileAccountStatus = findViewById(R.id.profileAccountStatus);
        profileLastLogin = findViewById(R.id.profileLastLogin);
    }

    private void loadProfile() {
        if (session == null || api == null) {
            showError("Customer session is unavailable.");
            return;
        }
        if (!session.hasValidAccessToken()) {
            showError("Your session has expired. Please sign in again.");
            return;
        }

        // For example, if request 2 starts while request 1 is pending, request 1's callbacks see 1
        // != 2 and return without changing any view.
        int generation = ++requestGeneration;
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        // Re-enabled only by finishLoading, which each current callback calls before its checks,
        // so refresh is usable again whatever the outcome.
        refreshButton.setEnabled(false);

        api.get(
                PROFILE_ENDPOINT,
                session.getAccessToken(),
                response -> {
                    // Also drops replies that arrive after the activity has begun finishing or was
                    // destroyed, so views of a closing screen are not updated.
                    if (!isCurrent(generation)) {
                        return;
                    }
                    finishLoading();
                    // A reply without a "success" field is treated as a failure, and the server's
                    // "message" is shown when present.
                    if (!response.optBoolean("success", false)) {
                        showError(response.optString("message", "Unable to load your profile."));
                        return;
                    }

                    JSONObject data = response.optJSONObject("data");
                    if (data == null) {
                        showError("Profile response is incomplete.");
                        return;
                    }

                    // Both objects are required here; "default_delivery_address" and
                    // "profile_permissions" are optional and read later in bindProfile.
                    JSONObject customer = data.optJSONObject("customer");
                    JSONObject account = data.optJSONObject("customer_account");
                    if (customer == null || account == null) {
                        showError("Customer profile information is missing.");
                        return;
                    }
                    bindProfile(customer, account, data);
                },
                error -> {
                    if (!isCurrent(generation)) {
                        return;
                    }
                    finishLoading();
                    showError(getErrorMessage(error));
                }
        );
    }

    private void bindProfile(JSONObject customer, JSONObject account, JSONObject data) {
        String name = displayValue(customer, "name", "Name not provided");
        String customerCode = displayValue(customer, "customer_code", "Not assigned");
        String phone = displayValue(customer, "phone", "Phone number not provided");
        String email = displayValue(customer, "email", "Email not provided");
        String address = displayValue(customer, "address", "Address not provided");
        String memberSince = displayValue(customer, "member_since", "Date unavailable");
        String username = displayValue(account, "username", "Username not available");
        String accountStatus = displayValue(account, "status", "Status unavailable");
        String lastLogin = displayValue(account, "last_login_at", "Never logged in");

        profileName.setText(name);
        profileCustomerCode.setText("Customer ID: " + customerCode);
        profileMemberSince.setText("Member since: " + memberSince);
        profileFullName.setText(name);
        profilePhone.setText(phone);
        profileEmail.setText(email);
        // This check matches the exact fallback text passed to displayValue above, so changing one
        // requires changing the other. For example, with address_line "12 Main St", a blank area
        // and city "Springfield", the shown address becomes "12 Main St, Springfield".
        if ("Address not provided".equals(address)) {
            JSONObject defaultAddress = data.optJSONObject("default_delivery_address");
            if (defaultAddress != null) {
                String line = displayValue(defaultAddress, "address_line", "");
                String area = displayValue(defaultAddress, "area", "");
                String city = displayValue(defaultAddress, "city", "");
                StringBuilder addressBuilder = new StringBuilder();
                appendAddressPart(addressBuilder, line);
                appendAddressPart(addressBuilder, area);
                appendAddressPart(addressBuilder, city);
                // If all three parts are blank, the "Address not provided" text is kept.
                if (addressBuilder.length() > 0) {
                    address = addressBuilder.toString();
                }
            }
        }
        profileAddress.setText(address);
        profileUsername.setText(username);
        profileAccountStatus.setText(formatStatus(accountStatus));
        profileLastLogin.setText(lastLogin);

        JSONObject permissions = data.optJSONObject("profile_permissions");
        // The button stays disabled unless the server explicitly sends can_change_password as
        // true.
        boolean canChangePassword = permissions != null
                && permissions.optBoolean("can_change_password", false);
        changePasswordButton.setEnabled(canChangePassword);
    }

    /**
     * Returns the fallback for a null object, a missing key or a JSON null, and for values that
     * trim to empty or read "null" in any case. Non-string values come back in optString's text
     * form, for example 5 becomes "5".
     */
    private String displayValue(JSONObject object, String key, String fallback) {
        if (object == null || object.isNull(key)) {
            return fallback;
        }

        String value = object.optString(key, "").trim();
        return value.isEmpty() || "null".equalsIgnoreCase(value)
                ? fallback
                : value;
    }

    /**
     * Skips null or blank parts, trims the rest, and puts ", " only between parts, so the result
     * never starts with a separator.
     */
    private void appendAddressPart(StringBuilder builder, String part) {
        if (part == null || part.trim().isEmpty()) {
            return;
        }

        if (builder.length() > 0) {
            builder.append(", ");
        }
        builder.append(part.trim());
    }

    /**
     * Maps the three known statuses, ignoring case, to capitalized labels; any other text,
     * including the fallback "Status unavailable", is shown unchanged.
     */
    private String formatStatus(String status) {
        if ("active".equalsIgnoreCase(status)) {
            return "Active";
        }
        if ("inactive".equalsIgnoreCase(status)) {
            return "Inactive";
        }
        return "blocked".equalsIgnoreCase(status) ? "Blocked" : status;
    }

    private void finishLoading() {
        loadingView.setVisibility(View.GONE);
        refreshButton.setEnabled(true);
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    private boolean isCurrent(int generation) {
        return generation == requestGeneration
                && !isFinishing()
                && !isDestroyed();
    }

    /**
     * Checked in order: no response means a connectivity message, 401 means an expired session,
     * then a non-blank JSON "message" from the body, and otherwise a generic text with the status
     * code. For example, a 500 reply with an HTML body gives "Unable to load profile (HTTP 500)."
     */
    private String getErrorMessage(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response == null) {
            return "Network error. Please check your connection.";
        }
        if (response.statusCode == 401) {
            return "Your session has expired. Please sign in again.";
        }
        // A body that is not valid JSON throws inside the try and falls through to the status-code
        // message.
        if (response.data != null) {
            try {
                JSONObject jsonResponse = new JSONObject(new String(
                        response.data,
                        StandardCharsets.UTF_8
                ));
                String message = jsonResponse.optString("message", "");
                if (!message.trim().isEmpty()) {
                    return message;
                }
            } catch (Exception ignored) {
                // Fall back to the HTTP status message below.
            }
        }
        return String.format(
                Locale.US,
                "Unable to load profile (HTTP %d).",
                response.statusCode
        );
    }
}
