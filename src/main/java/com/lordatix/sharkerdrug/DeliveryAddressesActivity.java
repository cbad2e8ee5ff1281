/*
 * Shows the signed-in customer's saved delivery addresses, fetched from a server, and lets the
 * customer add, edit, set as default or delete one. onCreate binds the views, builds the session
 * and API client, then calls loadAddresses to fill the adapter. Add and edit open a form activity,
 * and an OK result from it triggers a reload. Set-default and delete go through a confirmation
 * dialog into performAddressAction, which posts the id and then reloads. These paths share a
 * request generation counter, which makes older list responses be dropped, and a
 * mutationInProgress flag, which blocks new loads and actions while a post is pending.
 */
package com.lordatix.sharkerdrug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryAddressesActivity extends AppCompatActivity {
    private static final String LIST_ENDPOINT = "customer-addresses/index.php";
    private static final String SET_DEFAULT_ENDPOINT = "customer-addresses/set-default.php";
    private static final String DELETE_ENDPOINT = "customer-addresses/delete.php";

    private DeliveryAddressAdapter adapter;
    private CustomerSessionManager session;
    private VolleyApiClient api;
    private MaterialButton addButton;
    private ProgressBar loadingView;
    private TextView errorView;
    private TextView totalView;
    private TextView emptyView;
    /**
     * Incremented by each list load and each mutation. A list response is applied only if the
     * value it captured still matches, so only the latest request updates the screen.
     */
    private int requestGeneration = 0;
    /**
     * True from the moment a set-default or delete post is sent until its response or error
     * arrives.
     */
    private boolean mutationInProgress = false;

    private final ActivityResultLauncher<Intent> addressFormLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Only an OK result reloads the list; a cancelled form leaves it as it is.
                if (result.getResultCode() == RESULT_OK) loadAddresses();
            });

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_addresses);
        findViewById(R.id.addressBack).setOnClickListener(view -> finish());
        // Must run before the session setup, because showError in the catch block below needs
        // errorView to be bound.
        bindViews();
        try {
            session = new CustomerSessionManager(this);
            api = VolleyApiClient.getInstance(this);
        } catch (GeneralSecurityException | IOException | RuntimeException exception) {
            showError("Unable to access your secure customer session.");
            // Returning here skips the initial load. At least one of session or api stays null, so
            // checkSession refuses every later load or action with an error instead of failing on
            // a null field.
            return;
        }
        loadAddresses();
    }

    private void bindViews() {
        MaterialButton refreshButton = findViewById(R.id.addressRefresh);
        addButton = findViewById(R.id.addressAddButton);
        loadingView = findViewById(R.id.addressLoading);
        errorView = findViewById(R.id.addressError);
        totalView = findViewById(R.id.addressTotal);
        emptyView = findViewById(R.id.addressEmpty);
        RecyclerView recyclerView = findViewById(R.id.addressRecyclerView);
        adapter = new DeliveryAddressAdapter(new DeliveryAddressAdapter.AddressActionListener() {
            @Override public void onEdit(JSONObject address) {
                // Editing is ignored while a post is pending, which matches the guard on the add
                // button.
                if (mutationInProgress) return;
                Intent intent = new Intent(DeliveryAddressesActivity.this, AddressFormActivity.class);
                // The address is handed to the form as its JSON text under the form's own extra
                // key.
                intent.putExtra(AddressFormActivity.EXTRA_ADDRESS_JSON, address.toString());
                addressFormLauncher.launch(intent);
            }
            @Override public void onSetDefault(JSONObject address) { confirmSetDefault(address); }
            @Override public void onDelete(JSONObject address) { confirmDelete(address); }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
        refreshButton.setOnClickListener(view -> loadAddresses());
        addButton.setOnClickListener(view -> {
            if (!mutationInProgress) addressFormLauncher.launch(new Intent(this, AddressFormActivity.class));
        });
    }

    private void loadAddresses() {
        if (mutationInProgress || !checkSession()) return;
        // Pre-increment: a counter at 3 becomes 4 and this request captures 4. If a refresh is
        // tapped before the reply, the counter becomes 5 and this reply is ignored.
        int generation = ++requestGeneration;
        setLoading(true);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        api.get(LIST_ENDPOINT, session.getAccessToken(), response -> {
            // The staleness check comes before setLoading(false), so a stale reply cannot hide the
            // spinner of a newer request still in flight.
            if (!isCurrent(generation)) return;
            setLoading(false);
            if (!response.optBoolean("success", false)) {
                showError(response.optString("message", "Unable to retrieve delivery addresses."));
                return;
            }
            JSONObject data = response.optJSONObject("data");
            if (data == null) { showError("Address response is incomplete."); return; }
            JSONArray addresses = data.optJSONArray("addresses");
            if (addresses == null) { showError("Address list is unavailable."); return; }
            adapter.setAddresses(addresses);
            // The total and the empty-state message use the adapter's count after setAddresses,
            // not the raw array.
            int count = adapter.getAddressCount();
            totalView.setText(String.valueOf(count));
            emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        }, error -> {
            if (!isCurrent(generation)) return;
            setLoading(false);
            showError(getErrorMessage(error));
        });
    }

    private void confirmSetDefault(JSONObject address) {
        if (mutationInProgress) return;
        // A missing or non-numeric id reads as 0, and any id below 1 is rejected before the dialog
        // opens.
        int id = address.optInt("id", 0);
        if (id < 1) { showError("Invalid delivery address."); return; }
        new MaterialAlertDialogBuilder(this)
                .setTitle("Set Default Address")
                .setMessage("Use this address as your default delivery address?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Set Default", (dialog, which) ->
                        performAddressAction(SET_DEFAULT_ENDPOINT, id, "Default delivery address updated."))
                .show();
    }

    private void confirmDelete(JSONObject address) {
        if (mutationInProgress) return;
        int id = address.optInt("id", 0);
        if (id < 1) { showError("Invalid delivery address."); return; }
        new MaterialAlertDialogBuilder(this)
                .setTitle("Delete Delivery Address")
                .setMessage("Remove this saved delivery address? This action cannot be undone from the app.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (dialog, which) ->
                        performAddressAction(DELETE_ENDPOINT, id, "Delivery address removed."))
                .show();
    }

    private void performAddressAction(String endpoint, int id, String successMessage) {
        // Checked again when the dialog is confirmed, because another action may have started or
        // the session may have expired while the dialog was open.
        if (mutationInProgress || !checkSession()) return;
        JSONObject body = new JSONObject();
        try {
            body.put("id", id);
        } catch (JSONException exception) {
            showError("Unable to prepare address request.");
            return;
        }
        mutationInProgress = true;
        // Bumping the generation without starting a load drops any list response still in flight,
        // so it cannot overwrite the screen with data from before this change.
        requestGeneration++;
        setLoading(true);
        errorView.setVisibility(View.GONE);
        addButton.setEnabled(false);
        api.post(endpoint, body, session.getAccessToken(), response -> {
            // The flag must be cleared before loadAddresses is called, because that method returns
            // immediately while it is set.
            mutationInProgress = false;
            addButton.setEnabled(true);
            setLoading(false);
            if (!response.optBoolean("success", false)) {
                showError(response.optString("message", "Address operation failed."));
                return;
            }
            Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show();
            loadAddresses();
        }, error -> {
            mutationInProgress = false;
            addButton.setEnabled(true);
            setLoading(false);
            // The list is reloaded even after a failure, since the server may have applied the
            // change before the error reached the app. The error is shown after the reload starts,
            // which would otherwise hide it.
            loadAddresses();
            showError(getErrorMessage(error));
        });
    }

    private boolean checkSession() {
        // Null fields mean session setup failed in onCreate.
        if (session == null || api == null) { showError("Customer session is unavailable."); return false; }
        if (!session.hasValidAccessToken()) { showError("Your session has expired. Please sign in again."); return false; }
        return true;
    }

    private void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        // Refresh is disabled while loading, so repeated taps cannot stack up requests. The button
        // is looked up each time because bindViews keeps it only in a local variable.
        findViewById(R.id.addressRefresh).setEnabled(!loading);
    }

    private void showError(String message) {
        // A null, empty or whitespace-only message falls back to a generic text.
        errorView.setText(message == null || message.trim().isEmpty() ? "Something went wrong." : message);
        errorView.setVisibility(View.VISIBLE);
    }

    // Responses from superseded requests, or arriving after the activity is gone, are ignored.
    private boolean isCurrent(int generation) {
        return generation == requestGeneration && !isFinishing() && !isDestroyed();
    }

    private String getErrorMessage(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        // A missing network response means no HTTP reply was received, such as after a timeout or
        // with no connection.
        if (response == null) return "Network error. Please check your connection.";
        // A 401 always maps to the session-expired text, whatever the body says.
        if (response.statusCode == 401) return "Your session has expired. Please sign in again.";
        if (response.data != null) {
            try {
                // The body is decoded as UTF-8 JSON. A non-JSON body throws and is ignored, so a
                // 500 with an HTML body yields "Address request failed (HTTP 500)."
                JSONObject errorBody = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
                String message = errorBody.optString("message", "");
                if (!message.trim().isEmpty()) return message;
            } catch (Exception ignored) {}
        }
        return "Address request failed (HTTP " + response.statusCode + ").";
    }
}
