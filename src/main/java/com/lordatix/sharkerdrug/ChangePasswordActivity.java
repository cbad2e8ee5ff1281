/*
 * Lets a signed-in customer change their password. onCreate builds the screen and checks for a
 * stored session, then changePassword validates the three fields locally and posts them with the
 * access token. The server reply leads to one of three outcomes: handlePasswordChanged clears the
 * local session and sends the user to login, handleExpiredSession runs on a 401 or a missing
 * token, or an inline error is shown. The submitting, completed and destroyed flags are shared
 * between the click handlers and the asynchronous callbacks, so a request is not sent twice and
 * late callbacks do not touch a closed screen.
 */
package com.lordatix.sharkerdrug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

    private CustomerSessionManager session;
    private VolleyApiClient api;

    private TextInputLayout currentLayout;
    private TextInputLayout newLayout;
    private TextInputLayout confirmLayout;

    private TextInputEditText currentInput;
    private TextInputEditText newInput;
    private TextInputEditText confirmInput;

    private MaterialButton submitButton;
    private TextView errorText;
    private View progress;

    /**
     * True only while a request is in flight. setLoading sets and clears it, and it blocks repeat
     * submits and system Back.
     */
    private boolean submitting = false;
    /**
     * Set once the password was changed or the session was cleared as expired. After that
     * changePassword returns at once, so the form cannot be sent again.
     */
    private boolean completed = false;
    /**
     * Set in onDestroy, and checked together with isFinishing and isDestroyed by the network
     * callbacks before they update views.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_change_password);

        // Pads the root by the system bars. The bottom uses whichever is taller of the navigation
        // bar and the on-screen keyboard, so the fields stay visible while typing. For example, a
        // 48 px bar and an 800 px keyboard give 800 px of bottom padding.
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.changePasswordRoot),
                (v, insets) -> {
                    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());

                    v.setPadding(
                            systemBars.left,
                            systemBars.top,
                            systemBars.right,
                            Math.max(systemBars.bottom, ime.bottom)
                    );

                    return insets;
                }
        );

        currentLayout = findViewById(R.id.currentPasswordLayout);
        newLayout = findViewById(R.id.newPasswordLayout);
        confirmLayout = findViewById(R.id.confirmPasswordLayout);

        currentInput = findViewById(R.id.currentPasswordInput);
        newInput = findViewById(R.id.newPasswordInput);
        confirmInput = findViewById(R.id.confirmPasswordInput);

        submitButton = findViewById(R.id.changePasswordButton);
        errorText = findViewById(R.id.changePasswordError);
        progress = findViewById(R.id.changePasswordProgress);

        // If the session store or the API client cannot be created, session and api stay null and
        // the button is disabled. No listeners are attached, so changePassword cannot be reached
        // from this screen.
        try {
            session = new CustomerSessionManager(this);
            api = VolleyApiClient.getInstance(this);
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            showError("Secure session storage is unavailable.");
            submitButton.setEnabled(false);
            return;
        }

        try {
            // Without a stored session there is nothing to authorize the request with, so the user
            // is sent to login and this activity finishes.
            if (!session.hasSession()) {
                goToLogin();
                return;
            }
        } catch (RuntimeException e) {
            showError("Unable to read your secure session.");
            submitButton.setEnabled(false);
            return;
        }

        submitButton.setOnClickListener(v -> changePassword());

        // Pressing Done on the keyboard in the confirm field submits the same way the button does.
        // Other editor actions return false and get the default handling.
        confirmInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                changePassword();
                return true;
            }
            return false;
        });
    }

    /**
     * Maps a null Editable to an empty string, so the checks in changePassword never see null.
     */
    private String inputValue(TextInputEditText input) {
        return input.getText() == null ? "" : input.getText().toString();
    }

    private void changePassword() {
        // Guards against double taps while a request runs, resubmission after success or expiry,
        // and the case where setup failed in onCreate.
        if (submitting || completed || session == null || api == null) {
            return;
        }

        // Clears the errors from a previous attempt before the new checks run.
        currentLayout.setError(null);
        newLayout.setError(null);
        confirmLayout.setError(null);
        errorText.setVisibility(View.GONE);

        String currentPassword = inputValue(currentInput);
        String newPassword = inputValue(newInput);
        String confirmPassword = inputValue(confirmInput);

        // Checks run in field order and stop at the first failure, focusing the field that needs
        // fixing.
        if (currentPassword.isEmpty()) {
            currentLayout.setError("Enter your current password.");
            currentInput.requestFocus();
            return;
        }

        // Length is checked in encoded bytes, not characters.
        int newPasswordBytes = newPassword.getBytes(StandardCharsets.UTF_8).length;

        // For example, eight ASCII letters are 8 bytes and pass, while 25 characters that each
        // take 3 bytes in UTF-8 make 75 bytes and are rejected.
        if (newPasswordBytes < 8 || newPasswordBytes > 72) {
            newLayout.setError("Password must contain 8 to 72 UTF-8 bytes.");
            newInput.requestFocus();
            return;
        }

        // This is an exact, case-sensitive comparison, and the confirmation is still sent to the
        // server below.
        if (!newPassword.equals(confirmPassword)) {
            confirmLayout.setError("Passwords do not match.");
            confirmInput.requestFocus();
            return;
        }

        String token;

        try {
            token = session.getAccessToken();

            // A missing or empty token is handled as an expired session rather than sending the
            // request without one.
            if (token == null || token.isEmpty()) {
                handleExpiredSession();
                return;
            }
        } catch (RuntimeException e) {
            showError("Unable to read your secure session.");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("current_password", currentPassword);
            body.put("new_password", newPassword);
            body.put("confirm_password", confirmPassword);
        } catch (JSONException e) {
            showError("Unable to prepare password change request.");
            return;
        }

        // Disables the form and marks submitting before the request goes out, so a second tap
        // cannot send it again.
        setLoading(true);

        api.post("customer-auth/change-password.php", body, token,
                response -> {
                    // The activity may have closed while waiting; in that case the reply is
                    // dropped without touching any views.
                    if (isFinishing() || isDestroyed() || destroyed) {
                        return;
                    }

                    setLoading(false);

                    JSONObject data = response.optJSONObject("data");

                    // Success needs all three parts: the success flag, a data object, and
                    // password_changed set to true inside it. Anything else falls through to the
                    // server's message or a generic one.
                    if (response.optBoolean("success", false)
                            && data != null
                            && data.optBoolean("password_changed", false)) {
                        handlePasswordChanged();
                        return;
                    }

                    String message = response.optString("message", "");
                    showError(message.trim().isEmpty()
                            ? "Unable to update password. Please try again."
                            : message);
                },
                error -> {
                    if (isFinishing() || isDestroyed() || destroyed) {
                        return;
                    }

                    setLoading(false);

                    // A 401 means the token was rejected, so the session is cleared instead of
                    // showing the error text.
                    if (getHttpStatus(error) == 401) {
                        handleExpiredSession();
                        return;
                    }

                    showError(readError(error));
                }
        );
    }

    private void handlePasswordChanged() {
        // Set first, so the form cannot be resubmitted even if the session cleanup below fails.
        completed = true;

        // Removes the typed passwords from the fields now that they are no longer needed.
        currentInput.setText(null);
        newInput.setText(null);
        confirmInput.setText(null);

        boolean cleared;

        try {
            cleared = session.clearSession();
        } catch (RuntimeException e) {
            showError("Password changed, but local session cleanup failed. Close the app and clear its storage before logging in.");
            return;
        }

        // clearSession can report failure by returning false as well as by throwing. Both paths
        // show the same message and leave the user on this screen.
        if (!cleared) {
            showError("Password changed, but local session cleanup failed. Close the app and clear its storage before logging in.");
            return;
        }

        // The dialog cannot be cancelled, so the only way out is the Sign In button, which opens
        // login in a fresh task.
        new AlertDialog.Builder(this)
                .setTitle("Password Updated")
                .setMessage("Your password was changed successfully. Please sign in again using your new password.")
                .setCancelable(false)
                .setPositiveButton("Sign In", (dialog, which) -> goToLogin())
                .show();
    }

    /**
     * The form is locked only after cleanup succeeds. If cleanup fails, completed stays false and
     * the user can still submit again.
     */
    private void handleExpiredSession() {
        try {
            if (!session.clearSession()) {
                showError("Your session has expired, but local session cleanup failed.");
                return;
            }
        } catch (RuntimeException e) {
            showError("Unable to clear your expired session.");
            return;
        }

        showError("Your session has expired. Please sign in again.");
        completed = true;

        currentInput.setText(null);
        newInput.setText(null);
        confirmInput.setText(null);

        // Repurposes the submit button. Replacing its listener means taps no longer call
        // changePassword.
        submitButton.setText("Go to Login");
        submitButton.setOnClickListener(v -> goToLogin());
    }

    /**
     * Returns -1 when there is no HTTP response at all, such as when the connection fails or the
     * request times out.
     */
    private static int getHttpStatus(VolleyError error) {
        if (error == null || error.networkResponse == null) {
            return -1;
        }

        return error.networkResponse.statusCode;
    }

    private static String readError(VolleyError error) {
        int status = getHttpStatus(error);

        // With no response, the server may still have applied the change, so the message warns
        // that the new password might already be in effect.
        if (status == -1) {
            return "Could not confirm the password change. Please check your connection. If the password was already changed, sign in again with the new password.";
        }

        if (status == 429) {
            return "Too many attempts. Please try again later.";
        }

        if (status >= 500) {
            return "Server temporarily unavailable. Try again later.";
        }

        // For other error statuses, uses the message field of a JSON error body when it is
        // present. A non-JSON or blank body falls back to the generic text.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                String raw = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                String message = new JSONObject(raw).optString("message", "");

                if (!message.trim().isEmpty()) {
                    return message;
                }
            } catch (JSONException ignored) {
            }
        }

        return "Unable to update password. Please try again.";
    }

    /**
     * The one place that toggles the in-flight state, so the submitting flag and the disabled
     * inputs always change together.
     */
    private void setLoading(boolean loading) {
        submitting = loading;
        submitButton.setEnabled(!loading);
        currentInput.setEnabled(!loading);
        newInput.setEnabled(!loading);
        confirmInput.setEnabled(!loading);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    private void goToLogin() {
        // NEW_TASK together with CLEAR_TASK removes this activity and any earlier ones from the
        // task, so Back from login cannot return here.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a request is in flight.
        if (submitting) {
            return;
        }

        // When the account must change its password, leaving this screen is offered only as
        // signing out. If clearing the session fails, the user stays here with an error.
        if (session != null && session.mustChangePassword()) {
            new AlertDialog.Builder(this)
                    .setTitle("Sign out?")
                    .setMessage("You must change your password before using Sharker Drug.")
                    .setNegativeButton("Stay", null)
                    .setPositiveButton("Sign Out", (dialog, which) -> {
                        if (session.clearSession()) {
                            goToLogin();
                        } else {
                            showError("Unable to clear your session.");
                        }
                    })
                    .show();

            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Set before the superclass call, so any callbacks that arrive later see it.
        destroyed = true;
        super.onDestroy();
    }
}
