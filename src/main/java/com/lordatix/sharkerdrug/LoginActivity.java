/*
 * Shows the customer sign-in form, validates the identifier and password, and posts them, along
 * with a device name, to the login endpoint through VolleyApiClient. A successful response's data
 * object is handed to CustomerSessionManager to save. The screen then replaces the task with
 * either the password-change screen or the home screen, depending on what the saved session
 * reports. The submitting flag, switched through setLoading, blocks a second request while one is
 * in flight. Both response callbacks check the activity's lifecycle before touching views, so a
 * reply that arrives after the screen is closed is ignored. Failures are shown in one inline error
 * view, with server messages preferred over built-in text.
 */
package com.lordatix.sharkerdrug;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private TextInputLayout identifierLayout;
    private TextInputLayout passwordLayout;
    private TextInputEditText identifierInput;
    private TextInputEditText passwordInput;
    private MaterialButton loginButton;
    private TextView loginError;
    private View loginLoading;

    private CustomerSessionManager sessionManager;
    private VolleyApiClient api;

    /**
     * submitting is true only between setLoading(true) and setLoading(false). destroyed is set in
     * onDestroy and is checked by the network callbacks.
     */
    private boolean submitting = false;
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_login);

        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.loginRoot),
                (view, windowInsets) -> {

                    Insets systemBars =
                            windowInsets.getInsets(
                                    WindowInsetsCompat.Type.systemBars());

                    Insets ime =
                            windowInsets.getInsets(
                                    WindowInsetsCompat.Type.ime());

                    // The bottom padding takes whichever is larger, the navigation bar or the
                    // keyboard. For example, a bar of 48 and a keyboard of 800 give 800, which
                    // keeps the form above the keyboard.
                    view.setPadding(
                            systemBars.left,
                            systemBars.top,
                            systemBars.right,
                            Math.max(systemBars.bottom, ime.bottom)
                    );

                    return windowInsets;
                }
        );

        identifierLayout = findViewById(R.id.identifierLayout);
        passwordLayout = findViewById(R.id.passwordLayout);

        identifierInput = findViewById(R.id.identifierInput);
        passwordInput = findViewById(R.id.passwordInput);

        loginButton = findViewById(R.id.loginButton);
        loginError = findViewById(R.id.loginError);
        loginLoading = findViewById(R.id.loginLoading);

        // If secure storage or the client cannot be created, both fields stay null and the button
        // is disabled. No click listeners are attached, and attemptLogin also returns early on the
        // null fields.
        try {
            sessionManager =
                    new CustomerSessionManager(this);

            api =
                    VolleyApiClient.getInstance(this);

        } catch (
                GeneralSecurityException |
                IOException |
                RuntimeException exception
        ) {

            showError(
                    "Secure storage is unavailable. Please restart the app."
            );

            loginButton.setEnabled(false);

            return;
        }

        loginButton.setOnClickListener(
                view -> attemptLogin());

        // The keyboard's Done action on the password field submits the form just as the button
        // does. Returning true tells the system that the action was handled.
        passwordInput.setOnEditorActionListener(
                (view, actionId, event) -> {

                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        attemptLogin();

                        return true;
                    }

                    return false;
                }
        );
    }

    private void attemptLogin() {

        // This guard stops double submits from a quick second tap or a Done press while a request
        // is running.
        if (
                submitting ||
                sessionManager == null ||
                api == null
        ) {
            return;
        }

        // Errors from the previous attempt are cleared first, so only the current problem is
        // shown.
        identifierLayout.setError(null);
        passwordLayout.setError(null);
        loginError.setVisibility(View.GONE);

        String identifier =
                identifierInput.getText() == null
                        ? ""
                        : identifierInput
                                .getText()
                                .toString()
                                .trim();

        // The password is not trimmed, so spaces the user typed are sent exactly as entered, while
        // the identifier is trimmed.
        String password =
                passwordInput.getText() == null
                        ? ""
                        : passwordInput
                                .getText()
                                .toString();

        // The identifier is checked before the password, so only the first missing field gets an
        // error and focus.
        if (identifier.isEmpty()) {

            identifierLayout.setError(
                    "Enter your phone or username."
            );

            identifierInput.requestFocus();

            return;
        }

        if (password.isEmpty()) {

            passwordLayout.setError(
                    "Enter your password."
            );

            passwordInput.requestFocus();

            return;
        }

        JSONObject payload =
                new JSONObject();

        try {

            payload.put(
                    "identifier",
                    identifier
            );

            payload.put(
                    "password",
                    password
            );

            // The device name is capped at 150 characters. For example, a 160-character
            // manufacturer-plus-model string is sent as its first 150 characters.
            String deviceName =
                    Build.MANUFACTURER
                            + " "
                            + Build.MODEL;

            if (deviceName.length() > 150) {

                deviceName =
                        deviceName.substring(0, 150);
            }

            payload.put(
                    "device_name",
                    deviceName
            );

        } catch (
                JSONException exception
        ) {

            showError(
                    "Unable to prepare login request. Please try again."
            );

            return;
        }

        // Loading is switched on only after the payload is built, so a JSON error above leaves the
        // form editable.
        setLoading(true);

        api.post(
                "customer-auth/login.php",
                payload,
                null,

                response -> {

                    // A reply can arrive after the user has left the screen, so views are touched
                    // only while the activity is still alive.
                    if (
                            isFinishing() ||
                            isDestroyed() ||
                            destroyed
                    ) {
                        return;
                    }

                    // Loading is turned off before any branch, so every failure path below leaves
                    // the form ready for another try.
                    setLoading(false);

                    // A missing or false "success" counts as failure. The server's "message" is
                    // shown when present, and the built-in text otherwise.
                    if (
                            !response.optBoolean(
                                    "success",
                                    false
                            )
                    ) {

                        showError(
                                response.optString(
                                        "message",
                                        "Login failed. Please check your details."
                                )
                        );

                        return;
                    }

                    JSONObject data =
                            response.optJSONObject("data");

                    if (data == null) {

                        showError(
                                "Unexpected server response. Please try again."
                        );

                        return;
                    }

                    try {

                        // The org.json data is re-parsed through its string form into a Gson
                        // JsonObject, the type saveLogin takes. A parse failure surfaces as a
                        // RuntimeException, which the catch below handles.
                        JsonObject loginData =
                                JsonParser
                                        .parseString(
                                                data.toString()
                                        )
                                        .getAsJsonObject();

                        boolean saved =
                                sessionManager.saveLogin(
                                        loginData
                                );

                        if (!saved) {

                            showError(
                                    "Unable to save your session securely. Please try again."
                            );

                            return;
                        }

                        // The password is cleared only after the session is stored, so a failed
                        // save keeps it for a retry.
                        passwordInput.setText(null);

                        // mustChangePassword is read after saveLogin, so it reflects the session
                        // just stored.
                        if (
                                sessionManager
                                        .mustChangePassword()
                        ) {

                            Intent intent =
                                    new Intent(
                                            this,
                                            ChangePasswordActivity.class
                                    );

                            // Clearing the task removes this screen from the back stack, so Back
                            // from the next screen does not return to login.
                            intent.addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            );

                            startActivity(intent);

                            finish();

                            return;
                        }

                        Intent intent =
                                new Intent(
                                        this,
                                        HomeActivity.class
                                );

                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        );

                        startActivity(intent);

                        finish();

                    } catch (
                            RuntimeException exception
                    ) {

                        // This also catches failures thrown while saving or navigating, and
                        // reports them as one session-processing error.
                        showError(
                                "Unable to process your login session. Please try again."
                        );
                    }
                },

                error -> {

                    if (
                            isFinishing() ||
                            isDestroyed() ||
                            destroyed
                    ) {
                        return;
                    }

                    setLoading(false);

                    showError(
                            readErrorMessage(
                                    error
                            )
                    );
                }
        );
    }

    /**
     * Builds the message for a failed request. With no response at all it gives the connectivity
     * text. Otherwise it picks a default from the status code and lets a non-blank JSON "message"
     * in the body override it. For example, 503 with an empty body gives the server-unavailable
     * text, while 503 with a body whose message is "Maintenance" returns "Maintenance".
     */
    private static String readErrorMessage(
            VolleyError error
    ) {

        if (
                error == null ||
                error.networkResponse == null
        ) {

            return "Unable to connect to Sharker Drug. Please check your internet connection and try again.";
        }

        int status =
                error.networkResponse.statusCode;

        String defaultMessage =
                "Login failed. Please check your details.";

        // Only 429 and 500 or above get their own text, and every other status, such as 401, keeps
        // the login-failed default.
        if (status == 429) {

            defaultMessage =
                    "Too many attempts. Please try again later.";

        } else if (status >= 500) {

            defaultMessage =
                    "The pharmacy server is temporarily unavailable. Please try again later.";
        }

        byte[] data =
                error.networkResponse.data;

        if (
                data == null ||
                data.length == 0
        ) {

            return defaultMessage;
        }

        // A body that is not JSON, or not decodable, falls through to the status-based default
        // instead of showing raw text.
        try {

            String body =
                    new String(
                            data,
                            StandardCharsets.UTF_8
                    );

            JSONObject payload =
                    new JSONObject(body);

            String message =
                    payload.optString(
                            "message",
                            ""
                    );

            if (!message.trim().isEmpty()) {

                return message;
            }

        } catch (
                JSONException |
                RuntimeException ignored
        ) {
            // Keep the friendly fallback above.
        }

        return defaultMessage;
    }

    /**
     * Locks the button and both fields while a request runs. submitting follows the same value, so
     * attemptLogin's guard matches what the user sees.
     */
    private void setLoading(
            boolean loading
    ) {

        submitting = loading;

        loginButton.setEnabled(!loading);

        identifierInput.setEnabled(!loading);

        passwordInput.setEnabled(!loading);

        loginLoading.setVisibility(
                loading
                        ? View.VISIBLE
                        : View.GONE
        );
    }

    private void showError(
            String message
    ) {

        loginError.setText(message);

        loginError.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {

        // The flag is set before super so that callbacks arriving during teardown already see it.
        destroyed = true;

        super.onDestroy();
    }
}
