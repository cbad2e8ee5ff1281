/*
 * Validates a product JSON object, then shows a bottom sheet where a signed-in customer picks a
 * quantity and posts it to the cart endpoint. show runs all its checks first: ID, pricing, stock,
 * the add-to-cart flag and the session token. It returns with a toast on the first failure, so the
 * dialog is built only for a usable product. Inside the dialog, two one-element arrays hold the
 * quantity and the in-flight flag, which the button listeners and the Volley callbacks share. One
 * refresh runnable redraws the quantity, subtotal and button states from them after each change,
 * while formatMoney and getApiErrorMessage turn amounts and failed responses into display text.
 */
package com.lordatix.sharkerdrug;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared add-to-cart modal.
 *
 * <p>The dialog cannot be dismissed while the cart request is in flight, so a repeated
 * tap cannot create another mutation from the same dialog instance. A successful add
 * sends a cart-updated broadcast.</p>
 */
public final class AddToCartBottomSheet {

    /**
     * No instances; the class is used only through the static show method.
     */
    private AddToCartBottomSheet() {
    }

    /**
     * Creates toasts, inflates views and shows a BottomSheetDialog directly, so it runs on the UI
     * thread with a context that can host a dialog.
     */
    public static void show(Context context, JSONObject product) {
        // A missing or non-numeric id becomes -1 and fails the positive-ID check below, as does an
        // explicit 0.
        int productId = product.optInt("id", -1);
        JSONObject pricing = product.optJSONObject("pricing");
        JSONObject stock = product.optJSONObject("stock");

        if (productId <= 0 || pricing == null || stock == null) {
            Toast.makeText(context, "Product information is unavailable.", Toast.LENGTH_SHORT).show();
            return;
        }

        final BigDecimal price;
        final BigDecimal availableStock;
        try {
            // An absent selling_price gives an empty string, which BigDecimal rejects with
            // NumberFormatException; an absent stock quantity is read as 0 and stopped later by
            // the maxQuantity check.
            price = new BigDecimal(pricing.optString("selling_price", ""));
            availableStock = new BigDecimal(stock.optString("available_quantity", "0"));
        } catch (NumberFormatException e) {
            Toast.makeText(context, "Invalid product price or stock information.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (price.compareTo(BigDecimal.ZERO) < 0) {
            Toast.makeText(context, "Invalid product price.", Toast.LENGTH_SHORT).show();
            return;
        }
        final int maxQuantity;
        try {
            // Fractional stock is truncated toward zero, e.g. 12.750 becomes 12 and 0.9 becomes 0;
            // a value beyond int range makes intValueExact throw ArithmeticException.
            maxQuantity = availableStock.setScale(0, RoundingMode.DOWN).intValueExact();
        } catch (ArithmeticException e) {
            Toast.makeText(context, "Unable to determine the available quantity.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The product is offered only when the server flag is true and at least one whole unit is
        // in stock, so negative or sub-unit stock ends here.
        if (!product.optBoolean("can_add_to_cart", false) || maxQuantity < 1) {
            Toast.makeText(context, "This product is currently unavailable.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The session is checked before any view is built, so a token problem is reported without
        // showing the sheet; the confirm listener reuses this same instance.
        final CustomerSessionManager sessionManager;
        try {
            sessionManager = new CustomerSessionManager(context);
        } catch (GeneralSecurityException | IOException exception) {
            Toast.makeText(context, "Unable to access your secure session.", Toast.LENGTH_LONG).show();
            return;
        }
        if (!sessionManager.hasValidAccessToken()) {
            Toast.makeText(context, "Please sign in again to add products.", Toast.LENGTH_LONG).show();
            return;
        }

        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        View sheetView = LayoutInflater.from(context)
                .inflate(R.layout.bottom_sheet_add_to_cart, null);
        dialog.setContentView(sheetView);

        ImageView image = sheetView.findViewById(R.id.cartSheetProductImage);
        TextView name = sheetView.findViewById(R.id.cartSheetProductName);
        TextView unitPrice = sheetView.findViewById(R.id.cartSheetUnitPrice);
        TextView mrp = sheetView.findViewById(R.id.cartSheetMrp);
        TextView discount = sheetView.findViewById(R.id.cartSheetDiscount);
        TextView stockText = sheetView.findViewById(R.id.cartSheetStock);
        TextView quantityText = sheetView.findViewById(R.id.cartSheetQuantity);
        TextView billUnitPriceText = sheetView.findViewById(R.id.cartSheetBillUnitPrice);
        TextView billQuantityText = sheetView.findViewById(R.id.cartSheetBillQuantity);
        TextView subtotalText = sheetView.findViewById(R.id.cartSheetSubtotal);
        ImageView minus = sheetView.findViewById(R.id.cartSheetMinus);
        ImageView plus = sheetView.findViewById(R.id.cartSheetPlus);
        MaterialButton confirm = sheetView.findViewById(R.id.cartSheetConfirm);

        name.setText(product.optString("name", "Product"));
        String formattedPrice = formatMoney(price);
        unitPrice.setText(formattedPrice);
        billUnitPriceText.setText(formattedPrice);

        String imageUrl = product.optString("image_url", "");
        // Only https URLs are handed to Picasso; any other value leaves the image view as the
        // layout defines it.
        if (imageUrl.startsWith("https://")) {
            Picasso.get()
                    .load(imageUrl)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_gallery)
                    .fit()
                    .centerInside()
                    .into(image);
        }

        // MRP and discount label appear only when has_discount is true and each value is
        // non-empty, otherwise those views keep their layout visibility; the MRP text is shown as
        // received, not passed through formatMoney.
        if (pricing.optBoolean("has_discount", false)) {
            String mrpValue = pricing.optString("mrp", "");
            if (!mrpValue.isEmpty()) {
                mrp.setText("MRP: ৳" + mrpValue);
                mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                mrp.setVisibility(View.VISIBLE);
            }
            String label = pricing.optString("discount_label", "");
            if (!label.isEmpty()) {
                discount.setText(label);
                discount.setVisibility(View.VISIBLE);
            }
        }

        stockText.setText("Available stock: " + availableStock.toPlainString());
        // Single-element arrays let the lambdas below change the quantity and the in-flight flag,
        // since captured locals must be effectively final; quantity starts at 1, which the stock
        // check above keeps within range.
        final int[] quantity = {1};
        final boolean[] updatingCart = {false};

        // Rebuilds every quantity-dependent view from the shared state, e.g. price 12.50 with
        // quantity 3 shows a subtotal of 37.50; while a request is in flight all three buttons are
        // disabled, and minus and plus also stop at 1 and maxQuantity.
        Runnable refreshQuantityUi = () -> {
            quantityText.setText(String.valueOf(quantity[0]));
            billQuantityText.setText(String.valueOf(quantity[0]));
            subtotalText.setText(formatMoney(price.multiply(BigDecimal.valueOf(quantity[0]))));
            minus.setEnabled(!updatingCart[0] && quantity[0] > 1);
            plus.setEnabled(!updatingCart[0] && quantity[0] < maxQuantity);
            confirm.setEnabled(!updatingCart[0]);
        };

        // Each listener rechecks the bounds and the flag itself, so the quantity stays within
        // 1..maxQuantity even if a click lands before the enabled state is refreshed.
        minus.setOnClickListener(v -> {
            if (!updatingCart[0] && quantity[0] > 1) {
                quantity[0]--;
                refreshQuantityUi.run();
            }
        });
        plus.setOnClickListener(v -> {
            if (!updatingCart[0] && quantity[0] < maxQuantity) {
                quantity[0]++;
                refreshQuantityUi.run();
            }
        });

        confirm.setText("Confirm Add to Cart");
        confirm.setOnClickListener(v -> {
            if (updatingCart[0]) {
                return;
            }
            // The token is checked again at tap time because the sheet can stay open long after
            // the check in show.
            if (!sessionManager.hasValidAccessToken()) {
                Toast.makeText(context, "Your session has expired. Please sign in again.", Toast.LENGTH_LONG).show();
                return;
            }
            final JSONObject request = new JSONObject();
            try {
                request.put("product_id", productId);
                // Quantity is sent as a string with three fixed decimals, e.g. 3 becomes "3.000";
                // Locale.US keeps the digits ASCII.
                request.put("quantity", String.format(Locale.US, "%d.000", quantity[0]));
            } catch (JSONException exception) {
                Toast.makeText(context, "Unable to prepare the cart request.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Flag, button states and cancel settings are all changed before the request starts;
            // one of the two callbacks must undo each of them.
            updatingCart[0] = true;
            refreshQuantityUi.run();
            confirm.setText("Adding to Cart...");
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            VolleyApiClient.getInstance(context).post(
                    "customer-cart/add.php",
                    request,
                    sessionManager.getAccessToken(),
                    response -> {
                        // Each callback clears the flag first, so the following refreshQuantityUi
                        // call re-enables the buttons.
                        updatingCart[0] = false;
                        if (response.optBoolean("success", false)) {
                            JSONObject data = response.optJSONObject("data");
                            JSONObject item = data == null ? null : data.optJSONObject("item");
                            // A success flag without data.item is not taken as confirmation: the
                            // sheet is restored for another attempt, and the user is told to check
                            // the cart because the item may already be there.
                            if (item == null) {
                                confirm.setText("Confirm Add to Cart");
                                refreshQuantityUi.run();
                                dialog.setCancelable(true);
                                dialog.setCanceledOnTouchOutside(true);
                                Toast.makeText(context,
                                        "Cart response could not be verified. Please check your cart before trying again.",
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            Toast.makeText(context, "Product added to cart successfully.", Toast.LENGTH_LONG).show();
                            // The broadcast is limited to this app's package, so only receivers
                            // inside the app get the cart-updated action; the sheet is dismissed
                            // afterwards.
                            Intent updated = new Intent("com.lordatix.sharkerdrug.CART_UPDATED");
                            updated.setPackage(context.getPackageName());
                            context.sendBroadcast(updated);
                            dialog.dismiss();
                        } else {
                            // Server refusal restores the sheet and shows the server's message, or
                            // a generic one when none is given.
                            confirm.setText("Confirm Add to Cart");
                            refreshQuantityUi.run();
                            dialog.setCancelable(true);
                            dialog.setCanceledOnTouchOutside(true);
                            Toast.makeText(context,
                                    response.optString("message", "Unable to add this product."),
                                    Toast.LENGTH_LONG).show();
                        }
                    },
                    error -> {
                        updatingCart[0] = false;
                        confirm.setText("Confirm Add to Cart");
                        refreshQuantityUi.run();
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                        Toast.makeText(context, getApiErrorMessage(error), Toast.LENGTH_LONG).show();
                    });
        });

        // The initial refresh sets the first quantity, subtotal and button states before the sheet
        // appears.
        refreshQuantityUi.run();
        dialog.show();
    }

    /**
     * Rounds half-up to two decimals and prefixes the currency sign, e.g. 12.345 becomes 12.35 and
     * 7 becomes 7.00; toPlainString avoids exponent notation.
     */
    private static String formatMoney(BigDecimal amount) {
        return "৳" + amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Picks a message in fixed priority: no response, then 401, then a non-empty message field in
     * a JSON body, then 422, then a generic text with the status code.
     */
    private static String getApiErrorMessage(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        // With no response the server may or may not have applied the add, hence the advice to
        // check the cart.
        if (response == null) {
            return "Network error. The request result is unknown. Please check your cart before trying again.";
        }
        // 401 is matched before the body is read, so any server message sent with it is not shown.
        if (response.statusCode == 401) {
            return "Your session has expired. Please sign in again.";
        }
        if (response.data != null) {
            try {
                JSONObject body = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
                String message = body.optString("message", "");
                if (!message.isEmpty()) {
                    return message;
                }
            } catch (Exception ignored) {
                // Non-JSON responses use the status-specific fallback below.
            }
        }
        // Reached for 422 only when the body had no usable message.
        if (response.statusCode == 422) {
            return "The requested quantity is unavailable. Please review the cart and current stock.";
        }
        return "Unable to confirm the cart request (HTTP " + response.statusCode
                + "). Please check your cart before trying again.";
    }
}
