/*
 * Drives the account screens from a signed-in Home. openAccount reaches the dashboard through the
 * bottom bar and waits for it to finish loading. Each test then checks figures, navigation,
 * sign-out or error handling against the local API server. Most checks read the intents the app
 * starts through nextStarted; a screen is built with followTo only when the test goes on to use
 * it. The sign-out tests keep the token from before logout and ask the server directly whether it
 * still accepts it.
 */
package com.lordatix.sharkerdrug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class AccountTest extends AppTestBase {

    /**
     * Returns only after the dashboard's loading view is GONE, so callers can read figures and
     * click options without waiting again.
     */
    private MyAccountActivity openAccount() {
        HomeActivity home = signIn();
        this.<BottomNavigationView>view(home, R.id.homeBottomNav).setSelectedItemId(R.id.nav_account);
        MyAccountActivity account = followTo(MyAccountActivity.class);
        waitFor(() -> view(account, R.id.accountLoading).getVisibility() == View.GONE);
        return account;
    }

    @Test
    public void accountShowsDashboardAndOpensEachScreen() {
        MyAccountActivity account = openAccount();
        assertEquals("Rahim Ahmed", text(account, R.id.accountCustomerName));
        assertEquals("24", text(account, R.id.accountTotalOrders));
        // The money figures agree: paid ৳3969.00 plus due ৳7674.50 gives the total order value of
        // ৳11643.50.
        assertEquals("৳11643.50", text(account, R.id.accountTotalOrderValue));
        assertEquals("৳3969.00", text(account, R.id.accountTotalPaid));
        assertEquals("৳7674.50", text(account, R.id.accountTotalDue));
        assertEquals("Delivered\n8", text(account, R.id.accountDelivered));
        assertEquals("Pending\n3", text(account, R.id.accountPending));

        RecyclerView recent = view(account, R.id.accountRecentOrders);
        assertEquals(5, recent.getAdapter().getItemCount());
        // The first recent row opens order 24, which matches the total order count, so the recent
        // list starts with the newest order.
        row(recent, 0).performClick();
        assertEquals(24, nextStarted(OrderSuccessActivity.class).getIntExtra("order_id", 0));

        // options and screens are parallel arrays: entry i is clicked, and the activity it starts
        // must be screens[i]. The first three entries all lead to the orders list.
        int[] options = {R.id.accountViewAllOrders, R.id.accountOptionOrders, R.id.accountOptionInvoices,
                R.id.accountOptionProfile, R.id.accountOptionAddress, R.id.accountOptionPassword,
                R.id.accountOptionSupport};
        Class<?>[] screens = {MyOrdersActivity.class, MyOrdersActivity.class, MyOrdersActivity.class,
                MyProfileActivity.class, DeliveryAddressesActivity.class, ChangePasswordActivity.class,
                ContactSupportActivity.class};
        for (int i = 0; i < options.length; i++) {
            click(account, options[i]);
            // asSubclass gives nextStarted the Class<? extends Activity> it needs. nextStarted
            // takes the intent off Robolectric's queue, so the next iteration sees only the next
            // start.
            nextStarted(screens[i].asSubclass(Activity.class));
        }
    }

    @Test
    public void signOutRevokesSessionAndOpensLogin() throws Exception {
        MyAccountActivity account = openAccount();
        // The token is read before logout, while the session still exists. Sending it to the
        // server afterwards shows that the session was revoked on the server and not only cleared
        // on the device.
        String token = new CustomerSessionManager(app).getAccessToken();
        click(account, R.id.accountOptionLogout);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent login = nextStarted(LoginActivity.class);
        // Login must clear the task, so the signed-in screens do not stay behind it on the back
        // stack.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(new CustomerSessionManager(app).hasSession());
        HttpURLConnection profile = (HttpURLConnection)
                new URL(server.baseUrl() + "customer-auth/profile.php").openConnection();
        profile.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(401, profile.getResponseCode());
    }

    @Test
    public void unconfirmedSignOutKeepsSessionUntilDeviceOnlySignOut() throws Exception {
        MyAccountActivity account = openAccount();
        // Stopping the server makes the logout request fail, which is the path that offers a
        // device-only sign-out.
        server.stop();
        click(account, R.id.accountOptionLogout);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The session must still be stored while the error dialog is showing. The unconfirmed
        // logout keeps it.
        waitFor(() -> "Unable to contact server".equals(dialogTitle()));
        assertTrue(new CustomerSessionManager(app).hasSession());
        // The neutral button signs out on the device only: it clears the session and opens Login
        // without the server's confirmation.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        nextStarted(LoginActivity.class);
        assertFalse(new CustomerSessionManager(app).hasSession());
    }

    @Test
    public void myOrdersLoadsNextPageOnScrollAndOpensOrder() {
        click(openAccount(), R.id.accountOptionOrders);
        MyOrdersActivity orders = followTo(MyOrdersActivity.class);
        RecyclerView list = view(orders, R.id.myOrdersList);
        // The first page holds 20 orders. Scrolling far past the end requests the next page, which
        // brings the count to 24.
        waitFor(() -> list.getAdapter().getItemCount() == 20);

        list.scrollBy(0, 100_000);
        waitFor(() -> list.getAdapter().getItemCount() == 24);
        // The row must be scrolled into view before row() can find its holder. Position 23, the
        // last row, opens order 1, so this list also runs newest first.
        list.scrollToPosition(23);
        row(list, 23).performClick();
        assertEquals(1, nextStarted(OrderSuccessActivity.class).getIntExtra("order_id", 0));
    }

    @Test
    public void expiredSessionShowsErrorInsteadOfFigures() {
        MyAccountActivity account = openAccount();
        server.expireAccessTokens();
        click(account, R.id.accountRefreshButton);
        // The refresh button is disabled while a load runs. It becomes enabled again when the
        // failed refresh ends, and only then can the error be read.
        waitFor(() -> view(account, R.id.accountRefreshButton).isEnabled());
        assertEquals("Your session has expired. Please sign in again.", text(account, R.id.accountError));
        // On this error the figures fall back to a dash instead of keeping the values loaded
        // earlier.
        assertEquals("—", text(account, R.id.accountTotalOrders));
    }

    @Test
    public void profileShowsFieldsAndOpensChangePassword() {
        MyAccountActivity account = openAccount();
        click(account, R.id.accountOptionProfile);
        MyProfileActivity profile = followTo(MyProfileActivity.class);
        waitFor(() -> view(profile, R.id.profileLoading).getVisibility() == View.GONE);

        assertEquals("Rahim Ahmed", text(profile, R.id.profileFullName));
        assertEquals("01711000001", text(profile, R.id.profilePhone));
        assertEquals("House 12, Road 5, Dhanmondi, Dhaka - 1205", text(profile, R.id.profileAddress));
        assertEquals("Active", text(profile, R.id.profileAccountStatus));
        click(profile, R.id.profileChangePassword);
        nextStarted(ChangePasswordActivity.class);
    }

    @Test
    public void supportOpensDialerAndDeveloperSite() {
        MyAccountActivity account = openAccount();
        click(account, R.id.accountOptionSupport);
        ContactSupportActivity support = followTo(ContactSupportActivity.class);

        click(support, R.id.supportCall);
        // nextIntent is used rather than nextStarted because the dial and view intents name an
        // action, not an app component.
        Intent dial = nextIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01700000000", dial.getDataString());

        click(support, R.id.supportDeveloper);
        assertEquals("App Developer", dialogTitle());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent site = nextIntent();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://developer.example", site.getDataString());
    }
}
