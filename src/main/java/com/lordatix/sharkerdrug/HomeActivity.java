/*
 * Runs the signed-in customer's home screen: a paged, searchable product list with a category
 * filter, a navigation drawer with an order summary, a bottom navigation bar, a cart badge and
 * logout. onCreate checks the stored session first and sends the user to the splash screen if
 * there is none. Otherwise it wires the views and calls refreshAll, which fetches the categories
 * and page 1 of the products. Each reply is checked against a generation counter, so replies from
 * an outdated search, filter or refresh are dropped. A shared activeRequests count keeps the
 * pull-to-refresh spinner on until the counted requests have answered, and a broadcast receiver
 * registered between onStart and onStop reloads the cart badge.
 */
package com.lordatix.sharkerdrug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

    /**
     * Created in onCreate and stays null when its constructor throws, which is why onResume and
     * loadCartBadge test it before use.
     */
    private CustomerSessionManager session;
    private VolleyApiClient api;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView drawerCustomerName;
    private TextView drawerTotalOrders;
    private TextView drawerTotalSpent;

    private RecyclerView productsRecycler;
    private HomeProductAdapter productAdapter;

    private SwipeRefreshLayout refreshLayout;
    private TextView productStatus;
    private TextView productCount;

    private TextView errorText;
    private TextInputEditText searchInput;
    private MaterialButton filterButton;
    private MaterialButton topCartButton;
    private MaterialButton loadMoreButton;
    private MaterialButton retryButton;
    private TextView topCartBadge;
    private BottomNavigationView bottomNavigation;
    /**
     * Tracks whether cartUpdatedReceiver is registered, so onStart never registers it twice and
     * onStop unregisters it only when it is registered.
     */
    private boolean cartBadgeReceiverRegistered = false;
    /**
     * Reloads the cart badge when the cart-updated broadcast arrives; null intents and other
     * actions are ignored.
     */
    private final BroadcastReceiver cartUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if ("com.lordatix.sharkerdrug.CART_UPDATED".equals(intent.getAction())) {
                loadCartBadge();
            }
        }
    };
    /**
     * Raised by every loadCartBadge call. A reply is applied only if no newer badge request has
     * started since, so an older cart count cannot overwrite a newer one.
     */
    private int cartBadgeRequestGeneration = 0;

    /**
     * Holds the categories from the last successful category load, in server order. It stays empty
     * until then, and showCategoryFilter treats that as not available yet.
     */
    private final ArrayList<JSONObject> allCategories = new ArrayList<>();
    /**
     * Holds every product loaded for the current search and category, page after page. It is the
     * list passed to the product adapter, so each change here is followed by notifyDataSetChanged.
     */
    private final ArrayList<JSONObject> products = new ArrayList<>();

    /**
     * The last page that loaded successfully; Load More requests currentPage + 1.
     */
    private int currentPage = 1;
    /**
     * Zero means no category filter; a positive value is sent as category_id.
     */
    private int selectedCategoryId = 0;
    private String currentSearch = "";

    /**
     * True while a product page request is counted in activeRequests; loadProducts refuses to
     * start another request while it is set.
     */
    private boolean loadingProducts = false;
    private boolean hasNextPage = false;
    private boolean logoutInProgress = false;

    /**
     * Bumped by restartProducts. Each product request captures the value when it starts, and its
     * reply is ignored once the value has moved on.
     */
    private int catalogGeneration = 0;
    /**
     * Bumped only by refreshAll, and used the same way for category replies.
     */
    private int categoryGeneration = 0;
    /**
     * The number of counted requests still awaited; the refresh spinner turns off when it falls
     * back to zero.
     */
    private int activeRequests = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Views are bound before the session check, so they are already set if onCreate returns
        // early.
        initializeViews();

        try {
            session = new CustomerSessionManager(this);
            api = VolleyApiClient.getInstance(this);

            // Without a valid access token the rest of setup is skipped: no listeners are attached
            // and no request is sent, since every request carries this token.
            if (!session.hasValidAccessToken()) {
                goToSplash();
                return;
            }
        } catch (GeneralSecurityException | IOException | RuntimeException ex) {
            // Failing to open the secure session store is handled the same way as having no token.
            Toast.makeText(this, "Unable to access your secure session.", Toast.LENGTH_LONG).show();
            goToSplash();
            return;
        }

        String customerName = session.getCustomerName();
        // A blank or missing name falls back to a generic label; otherwise the trimmed name is
        // shown.
        drawerCustomerName.setText(
                customerName == null || customerName.trim().isEmpty()
                        ? "Customer"
                        : customerName.trim()
        );

        setupProducts();
        setupSearch();
        setupNavigation();
        setupRefresh();
        loadDrawerAccountSummary();

        // Back first closes an open drawer, then clears an active search or category filter, and
        // only then falls through to the default back action.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    return;
                }

                if (selectedCategoryId != 0 || !currentSearch.isEmpty()) {
                    resetFilters();
                    return;
                }

                // The callback is disabled while dispatching again; otherwise the dispatcher
                // would call this same callback once more. It is enabled again for when the
                // backgrounded activity returns.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });

        // Categories and the first product page are fetched last, after every listener is in
        // place.
        refreshAll();
    }

    private void initializeViews() {
        drawerLayout = findViewById(R.id.homeDrawer);

        navigationView = findViewById(R.id.homeNavigationView);
        View headerView = navigationView.getHeaderView(0);
        drawerCustomerName = headerView.findViewById(R.id.drawerCustomerName);
        drawerTotalOrders = headerView.findViewById(R.id.drawerTotalOrders);
        drawerTotalSpent = headerView.findViewById(R.id.drawerTotalSpent);
        bottomNavigation = findViewById(R.id.homeBottomNav);

        refreshLayout = findViewById(R.id.homeRefresh);
        productStatus = findViewById(R.id.homeProductStatus);
        productCount = findViewById(R.id.homeProductCount);
        errorText = findViewById(R.id.homeError);
        searchInput = findViewById(R.id.homeSearchInput);
        productsRecycler = findViewById(R.id.homeProducts);
        filterButton = findViewById(R.id.homeFilterButton);
        topCartButton = findViewById(R.id.homeTopCartButton);
        topCartBadge = findViewById(R.id.homeTopCartBadge);
        loadMoreButton = findViewById(R.id.homeLoadMore);
        retryButton = findViewById(R.id.homeRetry);
    }

    private void setupProducts() {
        // The first callback opens product details for the tapped product, and the second opens
        // the add-to-cart sheet for it.
        productAdapter = new HomeProductAdapter(
                products,
                product -> {
                    int productId = product.optInt("id", -1);
                    // A missing id reads as -1, and zero or negative ids are refused, so the
                    // details screen is never started with an unusable id.
                    if (productId <= 0) {
                        Toast.makeText(this, "Unable to open this product.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent intent = new Intent(this, ProductDetailsActivity.class);
                    intent.putExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID, productId);
                    startActivity(intent);
                },
                product -> AddToCartBottomSheet.show(this, product)
        );

        productsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        productsRecycler.setAdapter(productAdapter);

        loadMoreButton.setOnClickListener(v -> {
            // Ignored while a page is loading, or when the last reply said there is no next page.
            if (!loadingProducts && hasNextPage) {
                loadProducts(currentPage + 1);
            }
        });
    }

    private void setupSearch() {
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's search action runs a search. Returning false lets other editor
            // actions take their default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        });

        filterButton.setOnClickListener(v -> showCategoryFilter());

        topCartButton.setOnClickListener(v -> openCart());
    }

    private void performSearch() {
        // getText can be null, and then the search counts as empty. The trimmed text becomes the
        // filter for page 1 and for every page loaded after it.
        currentSearch = searchInput.getText() == null
                ? ""
                : searchInput.getText().toString().trim();

        hideKeyboard();
        restartProducts();
        scrollToProducts();
    }

    private void showCategoryFilter() {
        if (allCategories.isEmpty()) {
            Toast.makeText(this, "Categories are not available yet.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Index 0 is the no-filter entry and category i sits at index i + 1. For example, with
        // three categories, choosing index 2 selects allCategories.get(1).
        String[] names = new String[allCategories.size() + 1];
        names[0] = "All Categories";

        // Stays 0, the no-filter entry, when the selected id matches none of the loaded
        // categories.
        int checkedItem = 0;
        for (int i = 0; i < allCategories.size(); i++) {
            JSONObject category = allCategories.get(i);
            names[i + 1] = category.optString("name", "Category");
            if (category.optInt("id", 0) == selectedCategoryId) {
                checkedItem = i + 1;
            }
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle("Filter by Category")
                .setSingleChoiceItems(names, checkedItem, (dialog, which) -> {
                    // which is the index in names, so it is shifted back by one to reach the
                    // category. A category without an id yields 0, which means no filter.
                    selectedCategoryId = which == 0
                            ? 0
                            : allCategories.get(which - 1).optInt("id", 0);
                    dialog.dismiss();
                    restartProducts();
                    scrollToProducts();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Clears both the search and the category, empties the search box and reloads page 1. The back
     * handler and the drawer's products entry also use it.
     */
    private void resetFilters() {
        currentSearch = "";
        selectedCategoryId = 0;
        searchInput.setText("");
        hideKeyboard();
        restartProducts();
    }

    private void setupNavigation() {
        navigationView.setCheckedItem(R.id.drawer_home);
        // The logout entry is recolored with a span when the menu contains it; a missing item is
        // skipped.
        MenuItem logoutItem = navigationView.getMenu().findItem(R.id.drawer_logout);
        if (logoutItem != null) {
            SpannableString logoutTitle = new SpannableString("Logout");
            logoutTitle.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#DC3545")),
                    0,
                    logoutTitle.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            logoutItem.setTitle(logoutTitle);
        }

        // Home is marked selected at start. The listener returns false for every other item, so
        // the bar's selection stays on Home while those actions run or other screens open.
        bottomNavigation.setSelectedItemId(R.id.nav_home);
        bottomNavigation.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_home) {
                showHome();
                return true;
            }
            if (id == R.id.nav_categories) {
                showCategoryFilter();
                return false;
            }
            if (id == R.id.nav_search) {
                focusSearch();
                return false;
            }
            if (id == R.id.nav_cart) {
                openCart();
                return false;
            }
            if (id == R.id.nav_account) {
                startActivity(new Intent(this, MyAccountActivity.class));
                return false;
            }
            return false;
        });

        // The drawer closes before any action runs, and returning true marks the tapped item as
        // checked.
        navigationView.setNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            drawerLayout.closeDrawer(GravityCompat.START);
            if (id == R.id.drawer_home) {
                showHome();
            } else if (id == R.id.drawer_categories) {
                showCategoryFilter();
            } else if (id == R.id.drawer_products) {
                resetFilters();
                scrollToProducts();
            } else if (id == R.id.drawer_cart) {
                openCart();
            } else if (id == R.id.drawer_orders) {
                startActivity(new Intent(this, MyOrdersActivity.class));
            } else if (id == R.id.drawer_account) {
                startActivity(new Intent(this, MyAccountActivity.class));
            } else if (id == R.id.drawer_logout) {
                showLogoutConfirmation();
            }
            return true;
        });
    }

    private void openCart() {
        startActivity(new Intent(this, CartActivity.class));
    }

    /**
     * Clears the filters and scrolls back to the top of the screen.
     */
    private void showHome() {
        resetFilters();
        NestedScrollView scroll = findViewById(R.id.homeScroll);
        scroll.smoothScrollTo(0, 0);
    }

    /**
     * Scrolls to the top, focuses the search box and asks for the soft keyboard 200 ms later.
     */
    private void focusSearch() {
        NestedScrollView scroll = findViewById(R.id.homeScroll);
        scroll.smoothScrollTo(0, 0);
        searchInput.requestFocus();

        searchInput.postDelayed(() -> {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200L);
    }

    private void scrollToProducts() {
        NestedScrollView scroll = findViewById(R.id.homeScroll);
        // The scroll is posted, so productsRecycler.getTop() is read when the posted task runs
        // rather than at the moment of the call.
        scroll.post(() -> scroll.smoothScrollTo(0, productsRecycler.getTop()));
    }

    /**
     * Hides the keyboard attached to the search box's window and removes focus from the box.
     */
    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
        searchInput.clearFocus();
    }

    private void setupRefresh() {
        // Pull-to-refresh and the retry button both run the same full reload.
        refreshLayout.setOnRefreshListener(this::refreshAll);
        retryButton.setOnClickListener(v -> refreshAll());
    }

    private void refreshAll() {
        // Invalidates category replies already in flight; restartProducts below does the same for
        // product replies.
        categoryGeneration++;
        // Hides any earlier error before the reload.
        errorText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        refreshLayout.setRefreshing(true);
        // The count starts again from zero because stale replies from before this refresh never
        // call endRequest. The two loads below then raise it to 2. No product page is counted now.
        activeRequests = 0;
        loadingProducts = false;
        loadCategories();
        restartProducts();
    }

    private void restartProducts() {
        // Clearing loadingProducts below lets loadProducts(1) run even while an older page is
        // still in flight. The generation bump makes that older reply be ignored, so its count is
        // released here.
        catalogGeneration++;
        currentPage = 1;
        hasNextPage = false;
        if (loadingProducts) {
            endRequest();
        }
        loadingProducts = false;
        // Paging starts over, so earlier pages are dropped before page 1 is requested.
        products.clear();
        productAdapter.notifyDataSetChanged();
        productCount.setText("");
        loadProducts(1);
    }

    /**
     * Counts one more awaited request and shows the spinner. Each call needs exactly one matching
     * endRequest, or the spinner stays on until refreshAll resets the count.
     */
    private void beginRequest() {
        activeRequests++;
        refreshLayout.setRefreshing(true);
    }

    private void endRequest() {
        // Clamped at zero, so an extra call cannot drive the count negative. The spinner hides
        // only when nothing more is awaited.
        activeRequests = Math.max(0, activeRequests - 1);
        if (activeRequests == 0) {
            refreshLayout.setRefreshing(false);
        }
    }

    private void loadCategories() {
        // The generation is captured before sending. A stale reply returns before endRequest, and
        // refreshAll's reset takes care of its count.
        int generation = categoryGeneration;
        beginRequest();
        api.get(
                "customer-categories/index.php",
                session.getAccessToken(),
                response -> {
                    if (generation != categoryGeneration || isFinishing() || isDestroyed()) {
                        return;
                    }

                    // The request is released before the content checks, so a failed or malformed
                    // reply still lets the spinner stop. In that case the previous category list
                    // is kept.
                    endRequest();
                    JSONObject data = response.optJSONObject("data");
                    if (!response.optBoolean("success", false) || data == null) {
                        return;
                    }

                    JSONArray categories = data.optJSONArray("categories");
                    if (categories == null) {
                        return;
                    }

                    // The list is replaced only when a categories array arrived, and null entries
                    // in it are skipped.
                    allCategories.clear();
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject category = categories.optJSONObject(i);
                        if (category != null) {
                            allCategories.add(category);
                        }
                    }
                },
                error -> {
                    if (generation != categoryGeneration || isFinishing() || isDestroyed()) {
                        return;
                    }
                    endRequest();
                }
        );
    }

    private void loadProducts(int page) {
        // Only one page request runs at a time. restartProducts clears this flag first when a new
        // listing must start at once.
        if (loadingProducts) {
            return;
        }

        loadingProducts = true;
        int generation = catalogGeneration;
        productStatus.setText("Loading products...");
        productStatus.setVisibility(View.VISIBLE);
        loadMoreButton.setVisibility(View.GONE);

        // Pages hold 20 products, and the search text is URL-encoded. For example, page 2 with
        // search pain and category 5 gives
        // customer-products/index.php?page=2&per_page=20&search=pain&category_id=5.
        String url =
                "customer-products/index.php?page=" + page +
                        "&per_page=20";
        if (!currentSearch.isEmpty()) {
            url += "&search=" + Uri.encode(currentSearch);
        }
        if (selectedCategoryId > 0) {
            url += "&category_id=" + selectedCategoryId;
        }

        beginRequest();
        api.get(
                url,
                session.getAccessToken(),
                response -> {
                    // Replies for an older search, filter or refresh are dropped here without
                    // touching the list or the count.
                    if (generation != catalogGeneration || isFinishing() || isDestroyed()) {
                        return;
                    }

                    // The page is released before the content checks, so a malformed reply still
                    // stops the spinner and allows another load.
                    loadingProducts = false;
                    endRequest();
                    JSONObject data = response.optJSONObject("data");
                    if (!response.optBoolean("success", false) || data == null) {
                        showProductError();
                        return;
                    }

                    JSONArray productArray = data.optJSONArray("products");
                    if (productArray == null) {
                        showProductError();
                        return;
                    }

                    // Rows are appended, so Load More extends the list; null entries are skipped.
                    for (int i = 0; i < productArray.length(); i++) {
                        JSONObject product = productArray.optJSONObject(i);
                        if (product != null) {
                            products.add(product);
                        }
                    }
                    productAdapter.notifyDataSetChanged();
                    // currentPage advances only once a page has been appended.
                    currentPage = page;

                    JSONObject pagination = data.optJSONObject("pagination");
                    // Without pagination data, the code assumes there is no next page.
                    hasNextPage = pagination != null && pagination.optBoolean("has_next_page", false);
                    // The total comes from the server when it is given, and otherwise from the
                    // rows held. For example, a first page of 20 with total 45 shows 45 products
                    // and shows Load More if has_next_page is true.
                    int total = pagination == null ? products.size() : pagination.optInt("total", products.size());
                    productCount.setText(total + " products");

                    // An empty result shows a message in place of the list.
                    if (products.isEmpty()) {
                        productStatus.setText("No products found.");
                        productStatus.setVisibility(View.VISIBLE);
                    } else {
                        productStatus.setVisibility(View.GONE);
                    }

                    loadMoreButton.setVisibility(hasNextPage ? View.VISIBLE : View.GONE);
                },
                error -> {
                    if (generation != catalogGeneration || isFinishing() || isDestroyed()) {
                        return;
                    }
                    // A failed request ends the load and shows the error with a retry button; rows
                    // already loaded stay in place.
                    loadingProducts = false;
                    endRequest();
                    showProductError();
                }
        );
    }

    private void showProductError() {
        productStatus.setText("Unable to load products. Please try again.");
        productStatus.setVisibility(View.VISIBLE);
        showError("Product loading failed.");
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        // The spinner is turned off here even if other counted requests are still awaited.
        refreshLayout.setRefreshing(false);
    }

    private void goToSplash() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK starts the target in a fresh task with the back stack removed,
        // so back cannot return here.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        startActivity(intent);
        finish();
    }

    private void loadDrawerAccountSummary() {
        // The placeholders stay until the dashboard reply arrives, and a failed or malformed reply
        // leaves them as they are.
        drawerTotalOrders.setText("—");
        drawerTotalSpent.setText("—");

        // This request is not counted in activeRequests and has no generation, so it never affects
        // the spinner.
        api.get(
                "customer-dashboard/index.php",
                session.getAccessToken(),
                response -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    JSONObject data = response.optJSONObject("data");
                    if (!response.optBoolean("success", false) || data == null) {
                        return;
                    }

                    JSONObject overview = data.optJSONObject("overview");
                    if (overview == null) {
                        return;
                    }

                    drawerTotalOrders.setText(String.valueOf(overview.optInt("total_orders", 0)));
                    // total_spent is shown as the server's text with a currency sign in front,
                    // defaulting to 0.00.
                    drawerTotalSpent.setText("৳" + overview.optString("total_spent", "0.00"));
                },
                error -> {
                }
        );
    }

    private void showLogoutConfirmation() {
        // No confirmation is offered while a logout request is already pending.
        if (logoutInProgress) {
            return;
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle("Logout")
                .setMessage("Are you sure you want to log out of your account?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Logout", (dialog, which) -> performLogout())
                .show();
    }

    private void performLogout() {
        if (logoutInProgress) {
            return;
        }

        // Set before the request, so repeated taps cannot send a second logout. Both failure paths
        // below clear it again.
        logoutInProgress = true;
        String accessToken = session.getAccessToken();
        Toast.makeText(this, "Logging out...", Toast.LENGTH_SHORT).show();

        api.post(
                "customer-auth/logout.php",
                new JSONObject(),
                accessToken,
                response -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    JSONObject data = response.optJSONObject("data");
                    // The local session is cleared only when the server reports success with
                    // session_revoked true; any other answer keeps the user signed in.
                    if (response.optBoolean("success", false)
                            && data != null
                            && data.optBoolean("session_revoked", false)) {
                        completeLocalLogout();
                        return;
                    }

                    logoutInProgress = false;
                    Toast.makeText(
                            this,
                            "Logout could not be confirmed. Please try again.",
                            Toast.LENGTH_LONG
                    ).show();
                },
                error -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    logoutInProgress = false;
                    // On a network error the user can retry, which is allowed again because the
                    // flag was just cleared, or sign out on this device only.
                    new MaterialAlertDialogBuilder(this)
                            .setTitle("Unable to contact server")
                            .setMessage("The server could not confirm logout. You can try again, or sign out of this device only. Device-only sign-out does not guarantee server session revocation.")
                            .setNegativeButton("Cancel", null)
                            .setNeutralButton("Sign out on device", (dialog, which) -> completeLocalLogout())
                            .setPositiveButton("Retry", (dialog, which) -> performLogout())
                            .show();
                }
        );
    }

    private void completeLocalLogout() {
        // If the stored session cannot be cleared, the user stays on this screen and may try
        // logging out again.
        if (!session.clearSession()) {
            logoutInProgress = false;
            Toast.makeText(this, "Unable to clear the secure session. Please try again.", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, LoginActivity.class);
        // Opens login in a fresh task, so no signed-in screen remains on the back stack.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.lordatix.sharkerdrug.CART_UPDATED");
        // Registered only from onStart to onStop, so cart broadcasts refresh the badge while the
        // screen is started.
        if (!cartBadgeReceiverRegistered) {
            // From Android 13 a runtime receiver must state whether it is exported. Not exported
            // means only this app's own broadcasts reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(cartUpdatedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(cartUpdatedReceiver, filter);
            }
            cartBadgeReceiverRegistered = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to this screen refetches the cart count. The session can be null or have no
        // token when onCreate went to the splash screen, and then no badge is requested.
        if (session != null
                && session.hasValidAccessToken()
                && topCartBadge != null && bottomNavigation != null) {
            loadCartBadge();
        }
    }

    @Override
    protected void onStop() {
        if (cartBadgeReceiverRegistered) {
            unregisterReceiver(cartUpdatedReceiver);
            cartBadgeReceiverRegistered = false;
        }
        super.onStop();
    }

    private void loadCartBadge() {
        // Without a usable session, any shown badge is removed instead of sending a request.
        if (session == null || !session.hasValidAccessToken()) {
            hideCartBadges();
            return;
        }

        // Taking a new generation marks every earlier badge request as stale.
        int generation = ++cartBadgeRequestGeneration;
        api.get(
                "customer-cart/index.php",
                session.getAccessToken(),
                response -> {
                    if (generation != cartBadgeRequestGeneration || isFinishing() || isDestroyed()) {
                        return;
                    }
                    // A failed or malformed reply hides both badges rather than leaving an old
                    // count.
                    if (!response.optBoolean("success", false)) {
                        hideCartBadges();
                        return;
                    }
                    JSONObject data = response.optJSONObject("data");
                    if (data == null) {
                        hideCartBadges();
                        return;
                    }
                    JSONArray items = data.optJSONArray("items");
                    if (items == null) {
                        hideCartBadges();
                        return;
                    }

                    // Quantities are parsed as BigDecimal, and only positive ones are added. For
                    // example, items with 2, 1.5, -1 and x give 3.5.
                    BigDecimal count = BigDecimal.ZERO;
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        try {
                            BigDecimal quantity = new BigDecimal(item.optString("quantity", "0"));
                            if (quantity.compareTo(BigDecimal.ZERO) > 0) {
                                count = count.add(quantity);
                            }
                        } catch (NumberFormatException ignored) {
                            // Skip a malformed quantity while preserving a valid count.
                        }
                    }

                    if (count.compareTo(BigDecimal.ZERO) <= 0) {
                        hideCartBadges();
                        return;
                    }

                    // Counts above 99 show 99+. Other counts lose trailing zeros, so 3.00 shows 3
                    // and 3.5 stays 3.5.
                    String displayCount = count.compareTo(BigDecimal.valueOf(99)) > 0
                            ? "99+"
                            : count.stripTrailingZeros().toPlainString();
                    topCartBadge.setText(displayCount);
                    topCartBadge.setVisibility(View.VISIBLE);

                    BadgeDrawable navBadge = bottomNavigation.getOrCreateBadge(R.id.nav_cart);
                    navBadge.setVisible(true);
                    // The bottom bar's badge takes an int. intValue truncates, so 3.5 shows as 3,
                    // and counts above 99 pass 100, which the Material badge shows as 99+ under a
                    // three-character limit.
                    navBadge.setNumber(count.compareTo(BigDecimal.valueOf(99)) > 0
                            ? 100
                            : count.intValue());
                    navBadge.setMaxCharacterCount(3);
                    navBadge.setBackgroundColor(Color.parseColor("#D73535"));
                    navBadge.setBadgeTextColor(Color.WHITE);
                },
                error -> {
                    // Keep the last shown badge when the cart cannot be fetched.
                }
        );
    }

    private void hideCartBadges() {
        // The null checks let this run before the views are bound.
        if (topCartBadge != null) {
            topCartBadge.setVisibility(View.GONE);
        }
        if (bottomNavigation != null) {
            bottomNavigation.removeBadge(R.id.nav_cart);
        }
    }

}
