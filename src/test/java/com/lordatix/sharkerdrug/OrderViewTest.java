/*
 * Robolectric tests of the order detail screen, run against the seeded shop data. The first test
 * walks from the home drawer through My Orders to the newest order and checks its rows and totals.
 * It then answers the screen's create-document request with a picked file, checks that PDF bytes
 * were written there, and follows the success dialog to an open chooser. The second test opens the
 * screen directly with an order id that has no order, and checks the error state.
 */
package com.lordatix.sharkerdrug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OrderViewTest extends AppTestBase {

    @Test
    public void orderViewShowsLinesAndAmountsAndSavesInvoicePdf() throws Exception {
        HomeActivity home = signIn();
        this.<NavigationView>view(home, R.id.homeNavigationView).getMenu()
                .performIdentifierAction(R.id.drawer_orders, 0);
        MyOrdersActivity orders = followTo(MyOrdersActivity.class);
        RecyclerView list = view(orders, R.id.myOrdersList);
        row(list, 0).performClick();
        OrderSuccessActivity order = followTo(OrderSuccessActivity.class);
        // An enabled Download button is used as the sign that the order has loaded; the failed
        // load in the second test leaves it disabled.
        waitFor(() -> view(order, R.id.orderSuccessDownload).isEnabled());

        // The newest seeded order: four lines, with dividers between them.
        LinearLayout lines = view(order, R.id.orderSuccessItems);
        // Four item rows plus three dividers give seven children; child 0 is an item row whose
        // first child is the product name.
        assertEquals(7, lines.getChildCount());
        TextView firstName = (TextView) ((LinearLayout) lines.getChildAt(0)).getChildAt(0);
        assertEquals("Omeprol 20 mg Capsule", firstName.getText().toString());
        // 1020.00 minus 102.00 gives the 918.00 grand total, and Due equals it, so no payment
        // counts for this order; the discount line uses the Unicode minus sign, so an ASCII hyphen
        // would not match.
        assertEquals("Subtotal: ৳1020.00", text(order, R.id.orderSuccessSubtotal));
        assertEquals("Total Discount: −৳102.00", text(order, R.id.orderSuccessDiscount));
        assertEquals("Grand Total: ৳918.00", text(order, R.id.orderSuccessGrandTotal));
        assertEquals("Due Amount: ৳918.00", text(order, R.id.orderSuccessDue));

        click(order, R.id.orderSuccessDownload);
        // Download first asks the system where to save, with a create-document request whose title
        // is the suggested file name.
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("SharkerDrug-Order-24.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        // The picked document is a temp file, so the bytes written to it can be read back
        // afterwards; deleteOnExit removes it when the JVM ends.
        File saved = File.createTempFile("invoice", ".pdf");
        saved.deleteOnExit();
        Uri picked = Uri.fromFile(saved);
        // The picked document's provider (the host's part) hands out the stream that the app writes.
        shadowOf(app.getContentResolver()).registerOutputStream(picked, new FileOutputStream(saved));
        // Returning RESULT_OK with the file's Uri as data completes the create-document request;
        // the wait allows for the save to finish after this call returns.
        shadowOf(order).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> latestDialog() != null && "PDF Saved Successfully".equals(dialogTitle()));
        // Every PDF file begins with the ASCII header %PDF, so the first four bytes show that a
        // PDF was written to the picked document.
        assertEquals("%PDF", new String(Files.readAllBytes(saved.toPath()), 0, 4, StandardCharsets.US_ASCII));

        // The dialog's positive button opens the saved document: the app wraps an intent carrying
        // the picked Uri in a chooser.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(picked, open.getData());
    }

    @Test
    public void unknownOrderShowsErrorWithRetry() {
        signIn();
        // 999 is an id with no order in the seeded data, so loading fails and the screen shows its
        // "Order not found." error.
        Intent intent = new Intent(app, OrderSuccessActivity.class)
                .putExtra(OrderSuccessActivity.EXTRA_ORDER_ID, 999);
        OrderSuccessActivity order = Robolectric.buildActivity(OrderSuccessActivity.class, intent).setup().get();
        waitFor(() -> view(order, R.id.orderSuccessError).getVisibility() == View.VISIBLE);

        assertEquals("Order not found.", text(order, R.id.orderSuccessError));
        assertEquals(View.VISIBLE, view(order, R.id.orderSuccessRetry).getVisibility());
        // After a failed load, Download stays disabled, so no PDF can be requested for a missing
        // order.
        assertFalse(view(order, R.id.orderSuccessDownload).isEnabled());
    }
}
