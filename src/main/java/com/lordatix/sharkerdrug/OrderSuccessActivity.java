/*
 * Fetches one customer order from the server, shows its details, and lets the user save its
 * invoice as a PDF to a location they pick. onCreate reads the order id from the launching intent,
 * opens the secure session and calls loadOrder. loadOrder's Volley response is checked and handed
 * to renderOrder, which fills the header, delivery, item rows and totals. The loading, orderLoaded
 * and downloading flags are shared by the fetch, the download button and the invoice callbacks, so
 * download is only offered after a complete render and never while a fetch or a save is running.
 * showError is the common failure exit for all of them.
 */
package com.lordatix.sharkerdrug;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderSuccessActivity extends AppCompatActivity {
    public static final String EXTRA_ORDER_ID = "order_id";
    private TextView orderNumber, orderDate, orderStatus, payment, customer, phone, address;
    private TextView subtotal, discount, deliveryCharge, grandTotal, paid, due, errorText;
    private LinearLayout itemsContainer;
    private MaterialButton retryButton, downloadButton, continueButton;
    private View loadingView;
    private CustomerSessionManager session;
    /**
     * -1 is the "no id" sentinel; any value at or below zero blocks both loading and downloading.
     */
    private int orderId = -1;
    /**
     * orderLoaded turns true only on the last line of renderOrder, after every section rendered;
     * downloading spans from downloadInvoice until one of its callbacks runs.
     */
    private boolean loading = false, orderLoaded = false, downloading = false;
    private ActivityResultLauncher<Intent> pdfSaveLauncher;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_success);
        // A cancelled picker or an empty result returns silently; only a result with no Uri is
        // reported to the user.
        pdfSaveLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() != RESULT_OK || result.getData() == null) return;

                    Uri uri = result.getData().getData();
                    if (uri == null) {
                        Toast.makeText(this, "No save location selected.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    downloadInvoice(uri);
                });

        bindViews();
        // A missing extra yields -1, which is rejected further down, after the continue button has
        // its listener, so the user can still leave the screen.
        orderId = getIntent().getIntExtra(EXTRA_ORDER_ID, -1);
        retryButton.setOnClickListener(v -> loadOrder());
        continueButton.setOnClickListener(v -> finish());
        // On failure this returns before the download listener is attached and before any fetch; a
        // later retry then stops at loadOrder's null-session check.
        try { session = new CustomerSessionManager(this); }
        catch (GeneralSecurityException | IOException e) { showError("Unable to access your secure session."); return; }
        // Download stays off until renderOrder finishes a full render.
        downloadButton.setEnabled(false);

        downloadButton.setOnClickListener(v -> {
            // State is checked again at click time rather than relying only on the enabled flag.
            if (loading || downloading || !orderLoaded || orderId <= 0) return;
            if (session == null || !session.hasValidAccessToken()) {
                showError("Your session has expired. Please sign in again.");
                return;
            }

            // Let the user pick where the invoice PDF is saved
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            // For order 42 the picker proposes "SharkerDrug-Order-42.pdf"; the user can rename it.
            intent.putExtra(Intent.EXTRA_TITLE, "SharkerDrug-Order-" + orderId + ".pdf");
            pdfSaveLauncher.launch(intent);
        });

        // Checked after the listeners are set, so the error screen keeps a working continue
        // button; retry here shows "Invalid order ID.".
        if (orderId <= 0) {
            showError("Invalid order ID. Unable to load order details.");
            return;
        }

        loadOrder();
    }

    private void bindViews() {
        orderNumber = findViewById(R.id.orderSuccessNumber);
        orderDate = findViewById(R.id.orderSuccessDate);
        orderStatus = findViewById(R.id.orderSuccessStatus);
        payment = findViewById(R.id.orderSuccessPayment);
        customer = findViewById(R.id.orderSuccessCustomer);
        phone = findViewById(R.id.orderSuccessPhone);
        address = findViewById(R.id.orderSuccessAddress);
        itemsContainer = findViewById(R.id.orderSuccessItems);
        subtotal = findViewById(R.id.orderSuccessSubtotal);
        discount = findViewById(R.id.orderSuccessDiscount);
        deliveryCharge = findViewById(R.id.orderSuccessDeliveryCharge);
        grandTotal = findViewById(R.id.orderSuccessGrandTotal);
        paid = findViewById(R.id.orderSuccessPaid);
        due = findViewById(R.id.orderSuccessDue);
        errorText = findViewById(R.id.orderSuccessError);
        retryButton = findViewById(R.id.orderSuccessRetry);
        downloadButton = findViewById(R.id.orderSuccessDownload);
        continueButton = findViewById(R.id.orderSuccessContinue);
        loadingView = findViewById(R.id.orderSuccessLoading);
    }

    private void loadOrder() {
        // A second call while a request is in flight is ignored, for example a double tap on
        // retry.
        if (loading) return;
        if (session == null || !session.hasValidAccessToken()) { showError("Your session has expired. Please sign in again."); return; }
        if (orderId <= 0) { showError("Invalid order ID."); return; }
        // orderLoaded is cleared and download disabled before the request, so stale details cannot
        // be downloaded while a refresh runs.
        loading = true; orderLoaded = false; loadingView.setVisibility(View.VISIBLE); errorText.setVisibility(View.GONE); retryButton.setVisibility(View.GONE); downloadButton.setEnabled(false);
        String endpoint = "customer-orders/show.php?id=" + orderId;
        // Both callbacks clear loading and hide the spinner first, so retry works after either
        // outcome.
        VolleyApiClient.getInstance(this).get(endpoint, session.getAccessToken(), response -> {
            loading = false; loadingView.setVisibility(View.GONE);
            // Expects an envelope of success, data and data.order; the server's own message is
            // shown when it gives one.
            if (!response.optBoolean("success", false)) { showError(response.optString("message", "Unable to retrieve order details.")); return; }
            JSONObject data = response.optJSONObject("data");
            if (data == null) { showError("Invalid order response."); return; }
            JSONObject order = data.optJSONObject("order");
            if (order == null) { showError("Order information is missing."); return; }
            renderOrder(order);
        }, error -> { loading = false; loadingView.setVisibility(View.GONE); showError(getErrorMessage(error)); });
    }

    private void renderOrder(JSONObject order) {
        orderNumber.setText("Order #" + order.optString("order_number", "-"));
        orderDate.setText("Order Date: " + display(order.optString("order_date", "")));
        orderStatus.setText("Order Status: " + readable(order.optString("status", "")));
        String mode = order.optString("payment_mode", "");
        // Only "cod", in any case, gets the special label; other modes go through readable, e.g.
        // "bank_transfer" becomes "Bank Transfer".
        String paymentLabel = "cod".equalsIgnoreCase(mode) ? "Cash on Delivery" : readable(mode);
        payment.setText("Payment: " + paymentLabel + " • " + readable(order.optString("payment_status", "")));

        JSONObject delivery = order.optJSONObject("delivery_details");
        if (delivery != null) {
            customer.setText("Name: " + display(safeText(delivery, "recipient_name")));
            phone.setText("Phone: " + display(safeText(delivery, "recipient_phone")));
            String addr = safeText(delivery, "delivery_address");
            String area = safeText(delivery, "area"), city = safeText(delivery, "city"), postal = safeText(delivery, "postal_code");
            // Parts are joined with ", " and the postal code with " - ", skipping empty ones: "12
            // Road", no area, "Dhaka", "1207" gives "12 Road, Dhaka - 1207"; if all are empty
            // display shows "-".
            if (!area.isEmpty()) addr += (addr.isEmpty() ? "" : ", ") + area;
            if (!city.isEmpty()) addr += (addr.isEmpty() ? "" : ", ") + city;
            if (!postal.isEmpty()) addr += (addr.isEmpty() ? "" : " - ") + postal;
            address.setText("Address: " + display(addr));
        } else { customer.setText("Name: -"); phone.setText("Phone: -"); address.setText("Address: -"); }

        JSONArray items = order.optJSONArray("items");
        // Returning here leaves the header already filled but orderLoaded false, so download stays
        // disabled.
        if (items == null) { showError("Order items are missing."); return; }
        renderItems(items);

        JSONObject amounts = order.optJSONObject("amounts");
        if (amounts == null) { showError("Order totals are missing."); return; }
        subtotal.setText("Subtotal: ৳" + money(amounts.optString("subtotal", "0")));
        JSONObject orderDiscount = amounts.optJSONObject("order_discount");
        String itemDiscount = amounts.optString("item_discount_total", "0");
        // The discount shown is the item discount total plus the order discount total: "15.5" and
        // "10" give 25.5, shown as "25.50".
        String orderDiscountTotal = orderDiscount == null ? "0" : orderDiscount.optString("total", "0");
        BigDecimal totalDiscount;
        try {
            // Unlike money(), which falls back to the raw text, non-numeric input here aborts the
            // render.
            totalDiscount = new BigDecimal(itemDiscount).add(new BigDecimal(orderDiscountTotal));
        } catch (NumberFormatException ex) {
            showError("Invalid discount values received.");
            return;
        }

        discount.setText("Total Discount: −৳" + money(totalDiscount.toPlainString()));
        deliveryCharge.setText("Delivery Charge: ৳" + money(amounts.optString("delivery_charge", "0")));
        grandTotal.setText("Grand Total: ৳" + money(amounts.optString("grand_total", "0")));
        paid.setText("Paid Amount: ৳" + money(amounts.optString("paid_amount", "0")));
        due.setText("Due Amount: ৳" + money(amounts.optString("due_amount", "0")));
        // Download is re-enabled only if no save is currently running.
        errorText.setVisibility(View.GONE); retryButton.setVisibility(View.GONE); orderLoaded = true; downloadButton.setEnabled(!downloading);
    }

    private void renderItems(JSONArray items) {
        // Clears earlier rows so a retry does not append duplicates.
        itemsContainer.removeAllViews();
        if (items.length() == 0) { itemsContainer.addView(createText("No order items found.", 14, false)); return; }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (item == null) continue;
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); int pad = dp(12); row.setPadding(0,pad,0,pad);
            row.addView(createText(item.optString("product_name", "Medicine"), 15, true));
            // safeText returns "" when the unit object is absent, so the quantity then has no unit
            // suffix.
            String unit = safeText(item.optJSONObject("unit"), "name");
            String qty = "Quantity: " + item.optString("quantity", "0") + (unit.trim().isEmpty() ? "" : " " + unit);
            row.addView(createText(qty + "\nUnit Price: ৳" + money(item.optString("final_unit_price", "0")) + "\nLine Discount: ৳" + money(item.optString("line_discount_total", "0")), 13, false));
            row.addView(createText("Line Total: ৳" + money(item.optString("line_total", "0")), 14, true));
            itemsContainer.addView(row);
            // The divider is 1 dp tall, full width, and is added only after rows that are not last
            // by index.
            if (i < items.length()-1) { View div = new View(this); div.setBackgroundColor(0xFFE1E8E5); itemsContainer.addView(div, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))); }
        }
    }
    /**
     * Size is in sp; bold text also gets the darker colour.
     */
    private TextView createText(String text, int sp, boolean bold) { TextView view=new TextView(this); view.setText(text); view.setTextSize(sp); view.setTextColor(bold?0xFF173E36:0xFF64748B); if(bold) view.setTypeface(null,Typeface.BOLD); return view; }
    /**
     * Converts dp to pixels, e.g. 12 dp at density 2.0 gives 24 px.
     */
    private int dp(int value){ return Math.round(value*getResources().getDisplayMetrics().density); }
    /**
     * A missing key, JSON null and the literal text "null" all come back as an empty string; other
     * values are trimmed.
     */
    private String safeText(JSONObject object,String key){ if(object==null||object.isNull(key)) return ""; String value=object.optString(key,"").trim(); return value.equalsIgnoreCase("null")?"":value; }
    /**
     * Rounds half up to two places, e.g. "12.345" gives "12.35"; unparsable text is returned
     * unchanged.
     */
    private String money(String value){ try{return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString();}catch(Exception e){return value;} }
    /**
     * Underscores become spaces and each word's first letter is upper-cased, rest untouched, e.g.
     * "partially_paid" gives "Partially Paid"; blank or "null" gives "-".
     */
    private String readable(String value){ if(value==null||value.trim().isEmpty()||value.trim().equalsIgnoreCase("null"))return "-"; String[] words=value.replace('_',' ').trim().split("\\s+"); StringBuilder readable=new StringBuilder(); for(String word:words){ if(readable.length()>0)readable.append(" "); readable.append(word.substring(0,1).toUpperCase(Locale.US)).append(word.length()>1?word.substring(1):""); } return readable.toString(); }
    /**
     * Same blank and "null" rule as readable, but only trims and keeps the text as is.
     */
    private String display(String value){ return value==null||value.trim().isEmpty()||value.trim().equalsIgnoreCase("null")?"-":value.trim(); }
    private void downloadInvoice(Uri uri) {
        // Checked again because the picker result arrives later, and the session or order state
        // may have changed in between.
        if (downloading || !orderLoaded || orderId <= 0) return;
        if (session == null || !session.hasValidAccessToken()) {
            showError("Your session has expired. Please sign in again.");
            return;
        }

        // The button is disabled and relabelled for the whole save; both callbacks restore it,
        // enabled only if the order is still loaded.
        downloading = true;
        downloadButton.setEnabled(false);
        downloadButton.setText("Downloading PDF...");

        // Passes the Uri the user chose; the downloader writes the PDF there and reports back
        // through exactly one of the two callbacks below.
        CustomerInvoiceDownloader.download(
                this,
                orderId,
                session.getAccessToken(),
                uri,
                new CustomerInvoiceDownloader.Callback() {
                    @Override public void onSuccess() {
                        downloading = false;
                        downloadButton.setEnabled(orderLoaded);
                        downloadButton.setText("Download A4 PDF");

                        new MaterialAlertDialogBuilder(OrderSuccessActivity.this)
                                .setTitle("PDF Saved Successfully")
                                .setMessage("Your order document has been saved.\n\nYou can open it now or continue shopping.")
                                .setNegativeButton("Close", (dialog, which) -> dialog.dismiss())
                                .setPositiveButton("Open PDF", (dialog, which) -> openSavedPdf(uri))
                                .show();
                    }

                    @Override public void onError(String message) {
                        downloading = false;
                        downloadButton.setEnabled(orderLoaded);
                        downloadButton.setText("Download A4 PDF");

                        new MaterialAlertDialogBuilder(OrderSuccessActivity.this)
                                .setTitle("PDF Download Failed")
                                .setMessage(message)
                                .setPositiveButton("OK", null)
                                .show();
                    }
                }
        );
    }

    private void openSavedPdf(Uri uri) {
        try {
            Intent open = new Intent(Intent.ACTION_VIEW);
            open.setDataAndType(uri, "application/pdf");
            // Lets the chosen viewer read the document Uri, which this app received from the
            // picker.
            open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser lets the user pick a viewer each time instead of using a default app.
            startActivity(Intent.createChooser(open, "Open PDF with"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No PDF viewer is installed. Your PDF is still saved.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Unable to open PDF. The saved file is still available.", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Does not clear loading; callers reset it first. Retry is always shown and download always
     * disabled.
     */
    private void showError(String message){ loadingView.setVisibility(View.GONE); errorText.setText(message); errorText.setVisibility(View.VISIBLE); retryButton.setVisibility(View.VISIBLE); downloadButton.setEnabled(false); }
    /**
     * Chooses a message in order: no response means network error, 401 means expired session, then
     * a non-blank JSON "message" from the body, else a generic text such as "Unable to load order
     * (HTTP 500).".
     */
    private String getErrorMessage(VolleyError error){ NetworkResponse response=error.networkResponse; if(response==null) return "Network error. Please check your connection."; if(response.statusCode==401) return "Your session has expired. Please sign in again."; if(response.data!=null){ try{ JSONObject json=new JSONObject(new String(response.data,StandardCharsets.UTF_8)); String message=json.optString("message",""); if(!message.trim().isEmpty())return message; }catch(Exception ignored){} } return String.format(Locale.US,"Unable to load order (HTTP %d).", response.statusCode); }
}
