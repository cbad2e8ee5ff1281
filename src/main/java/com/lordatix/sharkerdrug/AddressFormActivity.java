/*
 * Activity that collects a delivery address, validates it on the device and posts it to a create
 * or update endpoint. onCreate binds the views, obtains the session and API client, and switches
 * to edit mode only when the intent carries JSON with a positive id. That id and the edit flag
 * then pick the endpoint in saveAddress and add the id to the payload. The saving flag and
 * setLoading guard against overlapping submissions while a request is outstanding. A confirmed
 * save returns RESULT_OK and finishes, while each failure is shown in the inline error view and
 * leaves the form open.
 */
package com.lordatix.sharkerdrug;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create and edit delivery addresses.
 *
 * <p>An address passed as JSON in the intent extra is edited. Without this extra,
 * the screen creates a new address. Malformed edit payloads fail closed; the save
 * button is disabled when the address ID is invalid.</p>
 */
public class AddressFormActivity extends AppCompatActivity {

        /**
         * Key for an existing address serialized as a JSON string; its presence alone selects the
         * edit path in onCreate.
         */
        public static final String EXTRA_ADDRESS_JSON =
            "com.lordatix.sharkerdrug.ADDRESS_JSON";
        private static final String CREATE_ENDPOINT = "customer-addresses/create.php";
        private static final String UPDATE_ENDPOINT = "customer-addresses/update.php";
        /**
         * Allowed labels, shown in the dropdown and matched case-insensitively by isValidLabel.
         */
        private static final String[] ADDRESS_LABELS =
            new String[]{"Home", "Office", "Shop", "Other"};

    private TextView titleView;
    private TextView errorView;
    private ProgressBar loadingView;
    private MaterialButton saveButton;
    private MaterialAutoCompleteTextView labelInput;
    private TextInputLayout labelLayout;
    private TextInputLayout nameLayout;
    private TextInputLayout phoneLayout;
    private TextInputLayout addressLayout;
    private TextInputEditText nameInput;
    private TextInputEditText phoneInput;
    private TextInputEditText addressInput;
    private TextInputEditText areaInput;
    private TextInputEditText cityInput;
    private TextInputEditText postalInput;
    private TextInputEditText noteInput;
    private CustomerSessionManager sessionManager;
    private VolleyApiClient apiClient;
    /**
     * editMode and addressId are set together only after prepareEditMode has read a positive id;
     * while editMode is false, addressId stays 0 and is never sent.
     */
    private boolean editMode = false;
    /**
     * True from the moment a request is sent until either callback runs; it blocks a second save
     * and the label dropdown in the meantime.
     */
    private boolean saving = false;
    private int addressId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_form);

        // Views are bound and listeners attached before the session is created, so the back button
        // works and showError has a view even when session setup fails.
        bindViews();
        setupLabelDropdown();
        findViewById(R.id.addressFormBack).setOnClickListener(v -> finish());
        saveButton.setOnClickListener(v -> saveAddress());

        try {
            sessionManager = new CustomerSessionManager(this);
            apiClient = VolleyApiClient.getInstance(this);
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            showError("Unable to access your secure customer session.");
            saveButton.setEnabled(false);
            return;
        }

        String rawAddress = getIntent().getStringExtra(EXTRA_ADDRESS_JSON);
        // A present extra never falls back to create mode, even when malformed; prepareEditMode
        // disables saving instead.
        if (rawAddress != null) {
            prepareEditMode(rawAddress);
        } else {
            titleView.setText("Add New Address");
            saveButton.setText("Save Address");
        }
    }

    private void bindViews() {
        titleView = findViewById(R.id.addressFormTitle);
        errorView = findViewById(R.id.addressFormError);
        loadingView = findViewById(R.id.addressFormLoading);
        saveButton = findViewById(R.id.addressFormSave);

        labelLayout = findViewById(R.id.addressFormLabelLayout);
        nameLayout = findViewById(R.id.addressFormRecipientNameLayout);
        phoneLayout = findViewById(R.id.addressFormRecipientPhoneLayout);
        addressLayout = findViewById(R.id.addressFormAddressLineLayout);

        labelInput = findViewById(R.id.addressFormLabel);
        nameInput = findViewById(R.id.addressFormRecipientName);
        phoneInput = findViewById(R.id.addressFormRecipientPhone);
        addressInput = findViewById(R.id.addressFormAddressLine);
        areaInput = findViewById(R.id.addressFormArea);
        cityInput = findViewById(R.id.addressFormCity);
        postalInput = findViewById(R.id.addressFormPostalCode);
        noteInput = findViewById(R.id.addressFormDeliveryNote);
    }

    private void setupLabelDropdown() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, 
                android.R.layout.simple_dropdown_item_1line, ADDRESS_LABELS);
        labelInput.setAdapter(adapter);
        
        // Open dropdown when clicked so options are immediately visible
        labelInput.setOnClickListener(v -> {
            // Ignored while saving; setLoading also disables the field during that time.
            if (!saving) {
                labelInput.showDropDown();
            }
        });
    }

    /**
     * Parses the intent JSON and fills the form; an id below 1 is raised as JSONException so it
     * takes the malformed-JSON path, leaving editMode false and the save button disabled.
     */
    private void prepareEditMode(String rawAddress) {
        try {
            JSONObject source = new JSONObject(rawAddress);
            int id = source.optInt("id", 0);
            if (id < 1) {
                throw new JSONException("Invalid address ID.");
            }
            addressId = id;
            editMode = true;
            titleView.setText("Edit Address");
            saveButton.setText("Update Address");
            
            // Set text on dropdown without triggering filter on load
            String labelVal = value(source, "label");
            labelInput.setText(labelVal, false);
            
            nameInput.setText(value(source, "recipient_name"));
            phoneInput.setText(value(source, "recipient_phone"));
            addressInput.setText(value(source, "address_line"));
            areaInput.setText(value(source, "area"));
            cityInput.setText(value(source, "city"));
            postalInput.setText(value(source, "postal_code"));
            noteInput.setText(value(source, "delivery_note"));
        } catch (JSONException e) {
            showError("Unable to load the selected delivery address.");
            saveButton.setEnabled(false);
        }
    }

    /**
     * Runs the guards, validation, payload build and request in that order, and sends nothing
     * unless every earlier step passes.
     */
    private void saveAddress() {
        if (saving) {
            return;
        }
        if (sessionManager == null || apiClient == null) {
            showError("Customer session is unavailable.");
            return;
        }
        if (!sessionManager.hasValidAccessToken()) {
            showError("Your session has expired. Please sign in again.");
            return;
        }

        // Errors from the previous attempt are cleared first, so only this attempt's problems stay
        // highlighted.
        clearErrors();
        String label = labelInput.getText() == null ? "" : labelInput.getText().toString().trim();
        String recipientName = input(nameInput);
        String recipientPhone = input(phoneInput);
        String addressLine = input(addressInput);
        String area = input(areaInput);
        String city = input(cityInput);
        String postalCode = input(postalInput);
        String deliveryNote = input(noteInput);

        boolean valid = true;
        // An empty label is allowed and sent as JSON null, while a typed label must match one of
        // ADDRESS_LABELS ignoring case, so "home" passes and is sent as typed.
        if (!label.isEmpty() && !isValidLabel(label)) {
            labelLayout.setError("Please select an address label.");
            valid = false;
        }
        if (recipientName.isEmpty()) {
            nameLayout.setError("Recipient name is required.");
            valid = false;
        }
        if (recipientPhone.isEmpty()) {
            phoneLayout.setError("Recipient phone is required.");
            valid = false;
        } else if (!recipientPhone.matches("^\\+?[0-9][0-9 \\-]{5,28}[0-9]$")) {
            phoneLayout.setError("Enter a valid recipient phone number.");
            valid = false;
        }
        if (addressLine.isEmpty()) {
            addressLayout.setError("Full address is required.");
            valid = false;
        }
        if (!valid) {
            showError("Please correct the highlighted fields.");
            return;
        }

        JSONObject payload = new JSONObject();
        try {
            // Only edit mode adds the id, so create requests carry no id.
            if (editMode) {
                payload.put("id", addressId);
            }
            // Optional fields that are blank after trimming are sent as JSON null; required fields
            // are already known to be non-empty here.
            putNullable(payload, "label", label);
            payload.put("recipient_name", recipientName);
            payload.put("recipient_phone", recipientPhone);
            payload.put("address_line", addressLine);
            putNullable(payload, "area", area);
            putNullable(payload, "city", city);
            putNullable(payload, "postal_code", postalCode);
            putNullable(payload, "delivery_note", deliveryNote);
        } catch (JSONException e) {
            showError("Unable to prepare the address request.");
            return;
        }

        // The flag is raised before posting and cleared first in both callbacks, so the form is
        // re-enabled whichever way the request ends.
        saving = true;
        setLoading(true);
        String endpoint = editMode ? UPDATE_ENDPOINT : CREATE_ENDPOINT;
        apiClient.post(endpoint, payload, sessionManager.getAccessToken(),
                response -> {
                    saving = false;
                    setLoading(false);
                    if (!response.optBoolean("success", false)) {
                        showError(response.optString("message", "Unable to save delivery address."));
                        return;
                    }
            // success alone is not trusted: the response must include data.address with a positive
            // id before the screen reports success, otherwise the form stays open.
            JSONObject data = response.optJSONObject("data");
            JSONObject saved = data == null ? null : data.optJSONObject("address");
            if (saved == null || saved.optInt("id", 0) < 1) {
                showError("The server response could not confirm the saved address. Refresh your address list.");
                return;
            }

            Toast.makeText(this,
                editMode ? "Delivery address updated successfully."
                    : "Delivery address added successfully.",
                Toast.LENGTH_SHORT).show();
            // RESULT_OK is set only on this confirmed path; other exits keep the default result.
            setResult(RESULT_OK);
            finish();
        },
        error -> {
            saving = false;
            setLoading(false);
            showError(getErrorMessage(error));
        });
    }

    private boolean isValidLabel(String label) {
        for (String validLabel : ADDRESS_LABELS) {
            if (validLabel.equalsIgnoreCase(label)) return true;
        }
        return false;
    }

    /**
     * Blank values become JSONObject.NULL, so the key is present with a null value instead of
     * being dropped or sent as empty text.
     */
    private void putNullable(JSONObject target, String key, String value)
            throws JSONException {
        if (value.isEmpty()) {
            target.put(key, JSONObject.NULL);
        } else {
            target.put(key, value);
        }
    }

    private String input(TextInputEditText editText) {
        if (editText.getText() == null) {
            return "";
        }
        return editText.getText().toString().trim();
    }

    /**
     * Missing keys, JSON null and the literal text "null" in any case all yield an empty field;
     * other values are trimmed, and numbers come back in their string form.
     */
    private String value(JSONObject source, String key) {
        if (source.isNull(key)) {
            return "";
        }
        String value = source.optString(key, "").trim();
        return "null".equalsIgnoreCase(value) ? "" : value;
    }

    private void clearErrors() {
        errorView.setVisibility(View.GONE);
        labelLayout.setError(null);
        nameLayout.setError(null);
        phoneLayout.setError(null);
        addressLayout.setError(null);
    }

    /**
     * Only the save button and the label field are toggled here, and the progress bar follows the
     * same state.
     */
    private void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        saveButton.setEnabled(!loading);
        labelInput.setEnabled(!loading);
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Message priority: no response, then 401, then a non-blank message from a JSON body, then the
     * status code; unlike the cart sheet, 422 has no special text.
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
                String raw = new String(networkResponse.data, StandardCharsets.UTF_8);
                String message = new JSONObject(raw).optString("message", "");
                if (!message.trim().isEmpty()) {
                    return message;
                }
            } catch (Exception ignored) {
                // Use the status-specific fallback below.
            }
        }
        return "Unable to save address (HTTP " + networkResponse.statusCode + ").";
    }
}
