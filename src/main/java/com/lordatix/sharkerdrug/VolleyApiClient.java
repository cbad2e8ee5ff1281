/*
 * Builds JSON requests against one API base URL and sends them through a single Volley queue
 * shared by the whole process. Callers get the client from getInstance, then call get, post or
 * postWithoutBody, which all pass through execute. It joins baseUrl() with the endpoint, adds an
 * Accept header and an optional bearer Authorization header, sets the timeout policy and queues
 * the request. Responses and failures reach the caller only through the listeners it passed in.
 */
package com.lordatix.sharkerdrug;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends JSON requests to one API base through a single shared Volley queue.
 */
public final class VolleyApiClient {

    private static final String BASE_URL = "https://store.example/api/v1/";

    /**
     * System property that points the app at another API base, such as a local stand-in.
     */
    static final String BASE_URL_PROPERTY = "sharkerdrug.api.base";

    /**
     * Marked volatile so that the unsynchronized first check in getInstance never sees a
     * half-built object from another thread.
     */
    private static volatile VolleyApiClient instance;

    private final RequestQueue requestQueue;

    private VolleyApiClient(@NonNull Context context) {
        // Holding the application context keeps the long-lived queue from keeping an Activity
        // alive.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    @NonNull
    public static VolleyApiClient getInstance(@NonNull Context context) {
        // Double-checked locking builds the client once; only the first caller's context is used,
        // and later contexts are ignored.
        if (instance == null) {
            synchronized (VolleyApiClient.class) {
                if (instance == null) {
                    instance = new VolleyApiClient(context);
                }
            }
        }
        return instance;
    }

    public void get(
            @NonNull String endpoint,
            @Nullable String accessToken,
            @NonNull Response.Listener<JSONObject> successListener,
            @NonNull Response.ErrorListener errorListener
    ) {
        execute(
                Request.Method.GET,
                endpoint,
                null,
                accessToken,
                successListener,
                errorListener
        );
    }

    public void post(
            @NonNull String endpoint,
            @Nullable JSONObject requestBody,
            @Nullable String accessToken,
            @NonNull Response.Listener<JSONObject> successListener,
            @NonNull Response.ErrorListener errorListener
    ) {
        execute(
                Request.Method.POST,
                endpoint,
                requestBody,
                accessToken,
                successListener,
                errorListener
        );
    }

    public void postWithoutBody(
            @NonNull String endpoint,
            @Nullable String accessToken,
            @NonNull Response.Listener<JSONObject> successListener,
            @NonNull Response.ErrorListener errorListener
    ) {
        execute(
                Request.Method.POST,
                endpoint,
                null,
                accessToken,
                successListener,
                errorListener
        );
    }

    static String baseUrl() {
        // Read on every request, so setting the property affects each request built after that
        // point; when it is unset, BASE_URL is used.
        return System.getProperty(BASE_URL_PROPERTY, BASE_URL);
    }

    private void execute(
            int method,
            @NonNull String endpoint,
            @Nullable JSONObject requestBody,
            @Nullable String accessToken,
            @NonNull Response.Listener<JSONObject> successListener,
            @NonNull Response.ErrorListener errorListener
    ) {
        // Plain concatenation: the default base ends in a slash, so an endpoint such as "orders"
        // is appended directly, while "/orders" would give a double slash.
        String url = baseUrl() + endpoint;

        JsonObjectRequest request = new JsonObjectRequest(
                method,
                url,
                requestBody,
                successListener,
                errorListener
        ) {
            @NonNull
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");

                // A null, empty or whitespace-only token sends no Authorization header; a
                // non-blank token is sent untrimmed.
                if (accessToken != null && !accessToken.trim().isEmpty()) {
                    headers.put("Authorization", "Bearer " + accessToken);
                }

                return headers;
            }
        };

        // 30 s timeout, no retries
        request.setRetryPolicy(
                new DefaultRetryPolicy(
                        30000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );

        // Queuing returns at once; Volley runs the request in the background and later calls
        // exactly one of the two listeners.
        requestQueue.add(request);
    }
}
