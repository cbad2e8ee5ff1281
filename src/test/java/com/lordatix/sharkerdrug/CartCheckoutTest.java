/*
 * Checks the cart and checkout screens for a signed-in customer. add fills the cart through Home's
 * add-to-cart sheet, openCart waits for the cart to load, and openCheckout continues from the
 * cart's checkout button. The tests edit lines and let the local API server change a price or
 * stock to raise warnings. They also place a cash-on-delivery order and check that Back waits
 * while an order is in flight.
 */
package com.lordatix.sharkerdrug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class CartCheckoutTest extends AppTestBase {

    /** Adds a Home product row to the cart through its add-to-cart sheet. */
    private void add(HomeActivity home, int row, int quantity) {
        row(this.<RecyclerView>view(home, R.id.homeProducts), row).findViewById(R.id.productAction).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet starts at one unit, so plus is clicked quantity − 1 times; a quantity of 2
        // takes one click.
        for (int i = 1; i < quantity; i++) {
            sheet.findViewById(R.id.cartSheetPlus).performClick();
        }
        sheet.findViewById(R.id.cartSheetConfirm).performClick();
        // Waiting until the sheet closes lets the add finish before the next add or before the
        // cart opens.
        waitFor(() -> !sheet.isShowing());
    }

    private CartActivity openCart(HomeActivity home) {
        click(home, R.id.homeTopCartButton);
        CartActivity cart = followTo(CartActivity.class);
        waitFor(() -> view(cart, R.id.cartLoading).getVisibility() == View.GONE);
        return cart;
    }

    private CheckoutActivity openCheckout(HomeActivity home) {
        click(openCart(home), R.id.cartCheckout);
        return followTo(CheckoutActivity.class);
    }

    private CartProductAdapter.CartViewHolder row(CartActivity cart, int position) {
        RecyclerView lines = view(cart, R.id.cartRecycler);
        // Scrolling first makes the list lay out the row that row() waits for. The holder is cast
        // to reach its name, quantity, button and warning fields.
        lines.scrollToPosition(position);
        return (CartProductAdapter.CartViewHolder) lines.getChildViewHolder(row(lines, position));
    }

    private void confirmDialog() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void cartShowsLinesAndTotalsAndEditsThem() {
        HomeActivity home = signIn();
        add(home, 0, 2);
        add(home, 1, 2);
        CartActivity cart = openCart(home);

        assertEquals("Feverol 500 mg Tablet", row(cart, 0).name.getText().toString());
        assertEquals("Feverol Extra Tablet", row(cart, 1).name.getText().toString());
        assertEquals("2", row(cart, 1).quantity.getText().toString());
        // With two units on each line, the subtotal of ৳74.00 less the ৳5.00 discount gives
        // ৳69.00.
        assertEquals("৳74.00", text(cart, R.id.cartSubtotal));
        assertEquals("−৳5.00", text(cart, R.id.cartDiscount));
        assertEquals("৳69.00", text(cart, R.id.cartGrandTotal));
        assertTrue(view(cart, R.id.cartCheckout).isEnabled());

        row(cart, 0).plus.performClick();
        // One more unit of the first line raises the total from ৳69.00 to ৳81.00, so that line
        // costs ৳12.00 a unit. The minus click brings the total back.
        waitFor(() -> "৳81.00".equals(text(cart, R.id.cartGrandTotal)));
        assertEquals("3", row(cart, 0).quantity.getText().toString());
        row(cart, 0).minus.performClick();
        waitFor(() -> "৳69.00".equals(text(cart, R.id.cartGrandTotal)));
        assertEquals("2", row(cart, 0).quantity.getText().toString());

        row(cart, 1).remove.performClick();
        assertEquals("Remove Product", dialogTitle());
        confirmDialog();
        // Removing the second line leaves 2 × ৳12.00 = ৳24.00.
        waitFor(() -> "৳24.00".equals(text(cart, R.id.cartGrandTotal)));
        assertEquals(1, this.<RecyclerView>view(cart, R.id.cartRecycler).getAdapter().getItemCount());

        click(cart, R.id.cartClear);
        confirmDialog();
        waitFor(() -> view(cart, R.id.cartEmptyContainer).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(cart, R.id.cartBottomSummary).getVisibility());
    }

    @Test
    public void changedPriceAndShortStockAreFlaggedAndBlockCheckout() {
        HomeActivity home = signIn();
        add(home, 0, 1);
        add(home, 1, 2);
        // The price and the stock change after the lines were added. The cart opens with a changed
        // price on the first line, and the second line's two units are more than the one left in
        // stock.
        server.setProductPrice(1, 13);
        server.setProductStock(2, 1);
        CartActivity cart = openCart(home);

        assertTrue(row(cart, 0).warning.getText().toString().contains("price has changed"));
        assertTrue(row(cart, 1).warning.getText().toString().contains("exceeds available stock"));
        assertEquals("Some product prices have changed. Review and update affected items.\n"
                        + "Some products have insufficient stock. Adjust quantities or remove them.",
                text(cart, R.id.cartWarning));
        // Either problem disables checkout and changes its label, as the combined warning text
        // shows.
        assertFalse(view(cart, R.id.cartCheckout).isEnabled());
        assertEquals("Checkout Unavailable", text(cart, R.id.cartCheckout));
    }

    @Test
    public void checkoutShowsDeliveryAndCartThenPlacesCashOnDeliveryOrder() {
        HomeActivity home = signIn();
        add(home, 1, 2);
        CheckoutActivity checkout = openCheckout(home);
        waitFor(() -> view(checkout, R.id.checkoutPlaceOrder).isEnabled());

        assertEquals("Rahim Ahmed", text(checkout, R.id.checkoutRecipientName));
        assertEquals("01711000001", text(checkout, R.id.checkoutRecipientPhone));
        assertEquals("House 12, Road 5, Dhanmondi, Dhaka - 1205", text(checkout, R.id.checkoutDeliveryAddress));
        LinearLayout lines = view(checkout, R.id.checkoutItemsContainer);
        assertEquals(1, lines.getChildCount());
        // Each checkout line is a single TextView: the name, then the quantity with three decimals
        // and the line total. Two units here come to ৳45.00.
        assertEquals("Feverol Extra Tablet\nQty: 2.000   •   ৳45.00",
                ((TextView) lines.getChildAt(0)).getText().toString());
        assertEquals("Total: ৳45.00", text(checkout, R.id.checkoutBottomTotal));

        click(checkout, R.id.checkoutPlaceOrder);
        assertEquals("Confirm Your Order", dialogTitle());
        confirmDialog();
        OrderSuccessActivity order = followTo(OrderSuccessActivity.class);
        assertTrue(checkout.isFinishing());
        waitFor(() -> view(order, R.id.orderSuccessDownload).isEnabled());
        assertEquals("Payment: Cash on Delivery • Unpaid", text(order, R.id.orderSuccessPayment));
        assertEquals("Grand Total: ৳45.00", text(order, R.id.orderSuccessGrandTotal));
    }

    @Test
    public void systemBackWaitsForThePlacedOrder() {
        HomeActivity home = signIn();
        add(home, 1, 1);
        CheckoutActivity checkout = openCheckout(home);
        waitFor(() -> view(checkout, R.id.checkoutPlaceOrder).isEnabled());
        click(checkout, R.id.checkoutPlaceOrder);
        // The stand-in answers no request while its shop is held, so the order stays in flight.
        synchronized (ReflectionHelpers.getField(server, "shop")) {
            // Holding the server's shop lock leaves the order request unanswered. The back press
            // therefore lands while the order is in flight and must not finish checkout.
            confirmDialog();
            idle(Duration.ofMillis(10));
            checkout.getOnBackPressedDispatcher().onBackPressed();
            assertFalse(checkout.isFinishing());
        }
        // Once the lock is released, the server answers and the order result screen opens.
        followTo(OrderSuccessActivity.class);
    }

    @Test
    public void profileWithoutAddressKeepsPlaceOrderDisabled() {
        HomeActivity home = signIn("nadia", "Nadia@1234", HomeActivity.class);
        add(home, 0, 1);
        CheckoutActivity checkout = openCheckout(home);
        // This account has no delivery address, so Place Order stays disabled. The test waits on
        // the loading view instead of the button.
        waitFor(() -> view(checkout, R.id.checkoutLoading).getVisibility() == View.GONE);

        assertEquals("Nadia Islam", text(checkout, R.id.checkoutRecipientName));
        assertEquals("Address not provided", text(checkout, R.id.checkoutDeliveryAddress));
        assertEquals(View.VISIBLE, view(checkout, R.id.checkoutAddressWarning).getVisibility());
        assertFalse(view(checkout, R.id.checkoutPlaceOrder).isEnabled());
    }
}
