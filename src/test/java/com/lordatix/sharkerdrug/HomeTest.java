/*
 * Covers the Home screen after sign-in. home() signs in and waits for the first 20 products. The
 * tests then page, refresh, search and filter the list and open product details. They add to the
 * cart within stock, navigate by drawer and bottom bar, and sign out. Some tests change the local
 * API server's prices, stock or availability between steps to see how Home reacts. Small helpers
 * read list rows, pick entries in the category dialog and click inside the add-to-cart sheet.
 */
package com.lordatix.sharkerdrug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;

public class HomeTest extends AppTestBase {

    private HomeActivity home() {
        HomeActivity home = signIn();
        // The first page holds 20 products, so a count of 20 means the initial load has finished.
        waitFor(() -> count(home) == 20);
        return home;
    }

    private int count(HomeActivity home) {
        return this.<RecyclerView>view(home, R.id.homeProducts).getAdapter().getItemCount();
    }

    private View row(HomeActivity home, int position, int id) {
        View row = row(this.<RecyclerView>view(home, R.id.homeProducts), position);
        // An id of 0 returns the whole row; any other id returns that child view.
        return id == 0 ? row : row.findViewById(id);
    }

    private void drawer(HomeActivity home, int item) {
        this.<NavigationView>view(home, R.id.homeNavigationView).getMenu().performIdentifierAction(item, 0);
        // Runs the main looper briefly so the drawer item's action takes effect before the test
        // goes on.
        idle(java.time.Duration.ofMillis(10));
    }

    private void pick(int position) {
        ListView list = latestDialog().getListView();
        // Clicks the dialog's list entry through performItemClick, using the position as both
        // position and id. The adapter builds the entry view for the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private String sheetText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void sheetClick(int id, int times) {
        for (int i = 0; i < times; i++) {
            ShadowDialog.getLatestDialog().findViewById(id).performClick();
        }
    }

    @Test
    public void homeListsPagesRefreshesAndShowsAccountSummary() {
        HomeActivity home = home();
        // The count shows all 26 products, although only the first page of 20 is listed.
        assertEquals("26 products", text(home, R.id.homeProductCount));
        assertEquals("Rahim Ahmed", text(home, R.id.drawerCustomerName));
        // The drawer's order figures load separately and show a dash until they arrive.
        waitFor(() -> !text(home, R.id.drawerTotalOrders).equals("—"));
        assertEquals("24", text(home, R.id.drawerTotalOrders));
        assertEquals("৳3969.00", text(home, R.id.drawerTotalSpent));
        // The cart badge stays hidden while the cart is empty.
        assertEquals(View.GONE, view(home, R.id.homeTopCartBadge).getVisibility());

        click(home, R.id.homeLoadMore);
        // Loading the second page adds the remaining 6 products. The Load More button then hides
        // because nothing is left.
        waitFor(() -> count(home) == 26);
        assertEquals(View.GONE, view(home, R.id.homeLoadMore).getVisibility());

        server.setProductPrice(1, 10.5);
        SwipeRefreshLayout refresh = view(home, R.id.homeRefresh);
        // The refresh listener is read from the layout's private field and called, so the refresh
        // runs as if the user had swiped.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // A refresh goes back to the first page of 20 and shows the price changed on the server,
        // ৳10.50, on the first row.
        waitFor(() -> count(home) == 20 && !refresh.isRefreshing());
        assertEquals("৳10.50", ((TextView) row(home, 0, R.id.productPrice)).getText().toString());
    }

    @Test
    public void searchByNameAndBackClearsIt() {
        HomeActivity home = home();
        TextView search = view(home, R.id.homeSearchInput);
        search.setText("feverol");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Submitting the search with the keyboard's search action narrows the list to the 3
        // matching products. The count label follows.
        waitFor(() -> count(home) == 3);
        assertEquals("3 products", text(home, R.id.homeProductCount));

        // Back first clears an active search, empties the field and restores the unfiltered first
        // page.
        home.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> count(home) == 20);
        assertEquals("", search.getText().toString());
    }

    @Test
    public void searchWhileAPageLoadsStillStopsTheSpinner() {
        HomeActivity home = home();
        // performClick is called without idling, so the page request is still pending when the
        // search is submitted. The spinner must still stop once the search results arrive.
        view(home, R.id.homeLoadMore).performClick();
        TextView search = view(home, R.id.homeSearchInput);
        search.setText("feverol");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SwipeRefreshLayout refresh = view(home, R.id.homeRefresh);
        waitFor(() -> count(home) == 3 && !refresh.isRefreshing());
    }

    @Test
    public void categoryFilterFromButtonBottomBarAndDrawer() {
        HomeActivity home = home();
        click(home, R.id.homeFilterButton);
        assertEquals("Filter by Category", dialogTitle());
        // The filter dialog's third entry limits the list to 5 products, starting with the one
        // named below.
        pick(2);
        waitFor(() -> count(home) == 5);
        assertEquals("Amoxin 500 mg Capsule", ((TextView) row(home, 0, R.id.productName)).getText().toString());

        this.<BottomNavigationView>view(home, R.id.homeBottomNav).setSelectedItemId(R.id.nav_categories);
        // The bottom bar's categories item opens the same dialog with the current category already
        // checked.
        assertEquals(2, latestDialog().getListView().getCheckedItemPosition());
        pick(1);
        waitFor(() -> count(home) == 6);

        drawer(home, R.id.drawer_categories);
        // The first entry removes the filter, bringing back the unfiltered first page of 20.
        pick(0);
        waitFor(() -> count(home) == 20);

        click(home, R.id.homeFilterButton);
        pick(3);
        waitFor(() -> count(home) == 5);
        // As with search, Back clears an active category filter.
        home.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> count(home) == 20);
    }

    @Test
    public void productRowOpensDetailsAndUnknownProductOffersRetry() {
        HomeActivity home = home();
        row(home, 1, 0).performClick();
        ProductDetailsActivity details = followTo(ProductDetailsActivity.class);
        waitFor(() -> view(details, R.id.detailsScroll).getVisibility() == View.VISIBLE);
        assertEquals("Feverol Extra Tablet", text(details, R.id.detailsProductName));
        assertEquals("৳22.50", text(details, R.id.detailsBottomPrice));
        assertEquals("MRP: ৳25.00", text(details, R.id.detailsMrp));

        // A product id the server does not know gives an error view, while the details scroll
        // stays INVISIBLE.
        Intent unknown = new Intent(app, ProductDetailsActivity.class).putExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID, 999);
        ProductDetailsActivity missing = Robolectric.buildActivity(ProductDetailsActivity.class, unknown).setup().get();
        View error = view(missing, R.id.detailsErrorContainer);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, view(missing, R.id.detailsScroll).getVisibility());
        view(missing, R.id.detailsRetry).performClick();
        // Retry hides the error view at once, and the failed reload shows it again.
        assertEquals(View.GONE, error.getVisibility());
        waitFor(() -> error.getVisibility() == View.VISIBLE);
    }

    @Test
    public void productWithoutPriceCannotBeAdded() {
        HomeActivity home = home();
        // Once product 1 has no price on the server, its details say so and disable Add to Cart.
        server.clearProductPrice(1);
        row(home, 0, 0).performClick();
        ProductDetailsActivity details = followTo(ProductDetailsActivity.class);
        waitFor(() -> view(details, R.id.detailsScroll).getVisibility() == View.VISIBLE);
        assertEquals("Price unavailable", text(details, R.id.detailsSellingPrice));
        assertFalse(view(details, R.id.detailsAddToCart).isEnabled());
    }

    @Test
    public void addToCartFromRowAndDetailsKeepsQuantityWithinStock() {
        HomeActivity home = home();
        // The sixth row's add action starts disabled.
        assertFalse(row(home, 5, R.id.productAction).isEnabled());

        row(home, 3, R.id.productAction).performClick();
        // Five plus clicks stop at 3 units, and the plus button turns disabled, so the sheet caps
        // the quantity.
        sheetClick(R.id.cartSheetPlus, 5);
        assertEquals("3", sheetText(R.id.cartSheetQuantity));
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.cartSheetPlus).isEnabled());
        sheetClick(R.id.cartSheetMinus, 1);
        // After one minus click, the subtotal of ৳56.00 for 2 units means ৳28.00 a unit.
        assertEquals("৳56.00", sheetText(R.id.cartSheetSubtotal));
        int toasts = ShadowToast.shownToastCount();
        sheetClick(R.id.cartSheetConfirm, 1);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // A successful add shows exactly one toast.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // The cart badge counts units, not products: 2 after this add.
        waitFor(() -> text(home, R.id.homeTopCartBadge).equals("2"));

        row(home, 0, 0).performClick();
        ProductDetailsActivity details = followTo(ProductDetailsActivity.class);
        waitFor(() -> view(details, R.id.detailsAddToCart).isEnabled());
        click(details, R.id.detailsAddToCart);
        sheetClick(R.id.cartSheetPlus, 2);
        sheetClick(R.id.cartSheetConfirm, 1);
        // Adding three units of the first product from its details raises the badge from 2 to 5.
        waitFor(() -> text(home, R.id.homeTopCartBadge).equals("5"));
        BottomNavigationView nav = view(home, R.id.homeBottomNav);
        assertEquals(5, nav.getBadge(R.id.nav_cart).getNumber());
    }

    @Test
    public void sheetStaysOpenWhenStockDropsBeforeConfirm() {
        HomeActivity home = home();
        row(home, 3, R.id.productAction).performClick();
        sheetClick(R.id.cartSheetPlus, 2);
        // The stock drops to 1 after three units are chosen but before confirming, so the add
        // fails.
        server.setProductStock(4, 1);
        sheetClick(R.id.cartSheetConfirm, 1);
        // After the failed add, the sheet stays open with its confirm button usable again and its
        // label unchanged. The cart badge stays hidden.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.cartSheetConfirm).isEnabled());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Confirm Add to Cart", sheetText(R.id.cartSheetConfirm));
        assertEquals(View.GONE, view(home, R.id.homeTopCartBadge).getVisibility());
    }

    @Test
    public void drawerAndBottomBarOpenCartOrdersAndAccount() {
        HomeActivity home = home();
        drawer(home, R.id.drawer_cart);
        nextStarted(CartActivity.class);
        drawer(home, R.id.drawer_orders);
        nextStarted(MyOrdersActivity.class);
        drawer(home, R.id.drawer_account);
        nextStarted(MyAccountActivity.class);

        BottomNavigationView nav = view(home, R.id.homeBottomNav);
        nav.setSelectedItemId(R.id.nav_cart);
        nextStarted(CartActivity.class);
        nav.setSelectedItemId(R.id.nav_account);
        nextStarted(MyAccountActivity.class);
        // Selecting the cart or account item starts that screen but leaves Home selected in the
        // bottom bar.
        assertEquals(R.id.nav_home, nav.getSelectedItemId());
        click(home, R.id.homeTopCartButton);
        nextStarted(CartActivity.class);
    }

    @Test
    public void signOutRevokesTheSessionAndOpensLogin() throws Exception {
        HomeActivity home = home();
        // The token is read before logout. Afterwards it is sent to the server directly to show
        // that the session was revoked there.
        String token = new CustomerSessionManager(app).getAccessToken();
        drawer(home, R.id.drawer_logout);
        assertEquals("Logout", dialogTitle());
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        nextStarted(LoginActivity.class);
        assertFalse(new CustomerSessionManager(app).hasSession());

        HttpURLConnection me = (HttpURLConnection) new URL(server.baseUrl() + "customer-auth/me.php").openConnection();
        me.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(401, me.getResponseCode());
    }

    @Test
    public void unreachableServerAllowsSignOutOnDevice() throws Exception {
        HomeActivity home = home();
        // With the server stopped, the logout request fails and an error dialog offers a
        // device-only sign-out.
        server.stop();
        drawer(home, R.id.drawer_logout);
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogTitle().equals("Unable to contact server"));
        // The neutral button clears the session on the device and opens Login without the server's
        // confirmation.
        latestDialog().getButton(Dialog.BUTTON_NEUTRAL).performClick();
        nextStarted(LoginActivity.class);
        assertFalse(new CustomerSessionManager(app).hasSession());
    }
}
