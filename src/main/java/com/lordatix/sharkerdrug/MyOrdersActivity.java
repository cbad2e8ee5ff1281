/*
 * Shows the customer's full order history as a paged list that loads more orders on scroll, with
 * pull-to-refresh and a panel for the empty and error states. loadFirstPage resets the paging
 * state and the stored orders and then requests page 1; a scroll listener calls loadNextPage near
 * the end of the list, which asks for the following page only when no load is running and the last
 * page was full. Each successful page is appended to one shared JSONArray that is given whole to
 * the adapter, and a generation counter discards replies from loads that a refresh has replaced. A
 * failure on page 1 fills the panel and shows a retry button, while a failure on a later page
 * shows a toast and stops further paging.
 */
package com.lordatix.sharkerdrug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyOrdersActivity extends AppCompatActivity {

    private static final String ORDERS_ENDPOINT = "customer-orders/index.php";
    /**
     * Sent as per_page and also used to decide whether more pages may exist: a page with fewer
     * than 20 orders is taken as the last one.
     */
    private static final int PAGE_SIZE = 20;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView ordersList;
    private ProgressBar loadingView;
    private MaterialButton backButton;
    private MaterialButton reloadButton;
    private MaterialButton retryButton;
    private View emptyContainer;
    private TextView emptyTitle;
    private TextView emptyMessage;

    private CustomerSessionManager session;
    private VolleyApiClient api;
    private CustomerOrdersAdapter adapter;

    /**
     * Holds every valid order from all pages loaded since the last reset, in arrival order; the
     * field is final, so refresh empties it in place and the adapter is always given this same
     * array.
     */
    private final JSONArray loadedOrders = new JSONArray();
    /**
     * loading covers page 1 and loadingMore covers later pages; together with hasMore they keep
     * the scroll listener from firing a second request.
     */
    private boolean loading = false;
    private boolean loadingMore = false;
    private boolean hasMore = false;
    /**
     * The last page that loaded successfully, or 0 before any has; loadNextPage does nothing while
     * it is 0.
     */
    private int currentPage = 0;
    private int requestGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);

        bindViews();

        adapter = new CustomerOrdersAdapter(orderId -> {
            if (orderId <= 0) return;
            Intent intent = new Intent(this, OrderSuccessActivity.class);
            intent.putExtra(OrderSuccessActivity.EXTRA_ORDER_ID, orderId);
            startActivity(intent);
        });
        ordersList.setLayoutManager(new LinearLayoutManager(this));
        ordersList.setAdapter(adapter);
        ordersList.setHasFixedSize(false);

        // If setup throws, the error panel is shown and no page is requested.
        try {
            session = new CustomerSessionManager(this);
            api = VolleyApiClient.getInstance(this);
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            showError("Unable to access your secure customer session.");
            return;
        }

        backButton.setOnClickListener(view -> finish());
        reloadButton.setOnClickListener(view -> loadFirstPage());
        retryButton.setOnClickListener(view -> loadFirstPage());
        refreshLayout.setOnRefreshListener(this::loadFirstPage);
        ordersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger paging, and only when no load is in flight and
                // more pages are expected.
                if (dy <= 0 || loading || loadingMore || !hasMore) return;

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (!(layoutManager instanceof LinearLayoutManager)) return;
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int totalCount = linearLayoutManager.getItemCount();
                // For example, with 20 items at positions 0 to 19, reaching position 15 meets the
                // condition, since 20 minus 5 is 15.
                int lastVisible = linearLayoutManager.findLastVisibleItemPosition();
                // Fetch the next page when within five items of the end.
                if (lastVisible >= totalCount - 5) {
                    loadNextPage();
                }
            }
        });

        loadFirstPage();
    }

    private void bindViews() {
        refreshLayout = findViewById(R.id.myOrdersRefresh);
        ordersList = findViewById(R.id.myOrdersList);
        loadingView = findViewById(R.id.myOrdersLoading);
        backButton = findViewById(R.id.myOrdersBack);
        reloadButton = findViewById(R.id.myOrdersReload);
        retryButton = findViewById(R.id.myOrdersRetry);
        emptyContainer = findViewById(R.id.myOrdersEmptyContainer);
        emptyTitle = findViewById(R.id.myOrdersEmptyTitle);
        emptyMessage = findViewById(R.id.myOrdersEmptyMessage);
    }

    private void loadFirstPage() {
        if (session == null || api == null) {
            refreshLayout.setRefreshing(false);
            showError("Customer session is unavailable.");
            return;
        }
        if (!session.hasValidAccessToken()) {
            refreshLayout.setRefreshing(false);
            showError("Your session has expired. Please sign in again.");
            return;
        }

        // The new generation makes any page reply still in flight a no-op; paging state and the
        // list are emptied before page 1 is requested.
        requestGeneration++;
        currentPage = 0;
        hasMore = false;
        loadingMore = false;
        clearLoadedOrders();
        adapter.clearOrders();
        emptyContainer.setVisibility(View.GONE);
        loadPage(1, requestGeneration);
    }

    private void loadNextPage() {
        // A currentPage of 0 means page 1 has not succeeded yet, so there is nothing to continue
        // from.
        if (loading || loadingMore || !hasMore || currentPage <= 0) return;
        loadPage(currentPage + 1, requestGeneration);
    }

    private void loadPage(int page, int generation) {
        // Checked again here because loadNextPage reaches this method without the session checks
        // in loadFirstPage.
        if (session == null || api == null || !session.hasValidAccessToken()) {
            showError("Your session has expired. Please sign in again.");
            return;
        }

        // Page 1 shows the full-screen loader, while later pages only set loadingMore and leave
        // the list visible.
        if (page == 1) {
            loading = true;
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingMore = true;
        }
        reloadButton.setEnabled(false);

        // For example, page 3 requests customer-orders/index.php?page=3&per_page=20.
        String url = ORDERS_ENDPOINT + "?page=" + page + "&per_page=" + PAGE_SIZE;
        api.get(url, session.getAccessToken(), response -> {
            if (!isCurrent(generation)) return;
            // Runs before validation so the flags, spinners and reload button reset on every
            // reply, including rejected ones.
            finishLoading();

            if (!response.optBoolean("success", false)) {
                handlePageError(page, response.optString("message", "Unable to load your orders."));
                return;
            }

            JSONObject data = response.optJSONObject("data");
            if (data == null) {
                handlePageError(page, "Invalid order history response.");
                return;
            }

            JSONArray orders = data.optJSONArray("orders");
            if (orders == null) {
                handlePageError(page, "Order history is missing from the response.");
                return;
            }

            appendOrders(orders);
            currentPage = page;
            // A full page means more may follow: 20 orders sets hasMore, and 7 clears it.
            hasMore = orders.length() >= PAGE_SIZE;
            // The whole stored array is passed each time, not just the new page.
            adapter.setOrders(loadedOrders);
            updateEmptyState();
        }, error -> {
            if (!isCurrent(generation)) return;
            finishLoading();
            handlePageError(page, getErrorMessage(error));
        });
    }

    private void appendOrders(JSONArray orders) {
        // Entries that are not JSON objects are skipped, so the stored count can be lower than the
        // page length.
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            if (order != null) loadedOrders.put(order);
        }
    }

    private void clearLoadedOrders() {
        // Removes from the end until nothing is left, because the final field cannot be swapped
        // for a new array.
        while (loadedOrders.length() > 0) {
            loadedOrders.remove(loadedOrders.length() - 1);
        }
    }

    private void finishLoading() {
        loading = false;
        loadingMore = false;
        loadingView.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        reloadButton.setEnabled(true);
    }

    private void updateEmptyState() {
        // Runs only after a successful reply; with no orders stored, the panel shows the no-orders
        // text and hides the retry button.
        if (loadedOrders.length() == 0) {
            emptyTitle.setText("No orders yet");
            emptyMessage.setText("Your previous orders will appear here.");
            retryButton.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
        } else {
            emptyContainer.setVisibility(View.GONE);
        }
    }

    private void handlePageError(int page, String message) {
        // On page 1 the panel shows the error; on a later page hasMore turns false so scrolling
        // stops requesting pages until a refresh, and the orders already loaded stay on screen.
        if (page == 1) {
            showError(message);
        } else {
            hasMore = false;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void showError(String message) {
        // Clears the loader and the refresh spinner itself because it is also reached from checks
        // that return before any request starts.
        loadingView.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        reloadButton.setEnabled(true);
        emptyTitle.setText("Unable to Load Orders");
        emptyMessage.setText(message);
        retryButton.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.VISIBLE);
    }

    // Responses from an older load, or arriving after the screen closed, are ignored.
    private boolean isCurrent(int generation) {
        return generation == requestGeneration && !isFinishing() && !isDestroyed();
    }

    private String getErrorMessage(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response == null) return "Network error. Please check your connection.";
        // A 401 always maps to the session-expired text, whatever the body says.
        if (response.statusCode == 401) return "Your session has expired. Please sign in again.";

        // A non-blank JSON message is used as it is; for example, a 404 whose body has no message
        // gives the HTTP 404 text.
        if (response.data != null) {
            try {
                String raw = new String(response.data, StandardCharsets.UTF_8);
                JSONObject json = new JSONObject(raw);
                String message = json.optString("message", "");
                if (!message.trim().isEmpty()) return message;
            } catch (Exception ignored) {
            }
        }

        return String.format(Locale.US, "Unable to load orders (HTTP %d).", response.statusCode);
    }
}
