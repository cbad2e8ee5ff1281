/*
 * Process-wide coordinator that decides whether the stored customer session is usable, reporting
 * one Result to every caller waiting on the same check. A check runs on the main thread and first
 * reads local session state: with no session it asks for login, with a valid access token it
 * confirms it against the server's me endpoint, and otherwise it tries the refresh endpoint. After
 * a successful refresh the new tokens are saved and the me call is repeated. At most one refresh
 * is tried per check. Rejected credentials clear the session, and finishCheck resets the shared
 * flags before draining the callback queue.
 */
package com.lordatix.sharkerdrug;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomerAuthCoordinator {

    /**
     * Outcome delivered to every callback waiting on one check; the error values separate
     * connectivity failures, unexpected server replies and failures of the local session store.
     */
    public enum Result {
        AUTHENTICATED,
        LOGIN_REQUIRED,
        PASSWORD_CHANGE_REQUIRED,
        NETWORK_ERROR,
        SERVER_ERROR,
        STORAGE_ERROR
    }

    public interface AuthCallback {
        void onResult(Result result);
    }

    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static CustomerAuthCoordinator instance;

    private final CustomerSessionManager session;
    private final VolleyApiClient api;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the callbacks of every verifySession call made while a check is in flight; all of them
     * receive the same result when finishCheck drains the list.
     */
    private final List<AuthCallback> waitingCallbacks = new ArrayList<>();

    /**
     * checking stays true from the start of a check until finishCheck. refreshAttempted allows one
     * token refresh per check, so a server that keeps answering 401 cannot cause a refresh loop.
     */
    private boolean checking = false;
    private boolean refreshAttempted = false;

    private CustomerAuthCoordinator(Context context) throws GeneralSecurityException, IOException {
        // Keeping only the application context means the singleton does not hold on to the
        // caller's context, such as an Activity.
        Context appContext = context.getApplicationContext();
        session = new CustomerSessionManager(appContext);
        api = VolleyApiClient.getInstance(appContext);
    }

    public static synchronized CustomerAuthCoordinator getInstance(Context context)
            throws GeneralSecurityException, IOException {
        // If the constructor throws, instance stays null and the next call tries again.
        if (instance == null) {
            instance = new CustomerAuthCoordinator(context);
        }
        return instance;
    }

    public void verifySession(AuthCallback callback) {
        if (callback == null) return;

        // Re-posting to the main looper means the callback list and flags are only changed on the
        // main thread on this entry path and in finishCheck.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> verifySession(callback));
            return;
        }

        waitingCallbacks.add(callback);

        // A check is already running, so this caller simply joins its result instead of starting a
        // second network round.
        if (checking) {
            return;
        }

        checking = true;
        refreshAttempted = false;

        // Decision order: no session gives LOGIN_REQUIRED at once; a valid access token goes to
        // the server; an expired one with a usable refresh token is refreshed; anything else
        // clears the session.
        try {
            if (!session.hasSession()) {
                finishCheck(Result.LOGIN_REQUIRED);
                return;
            }

            if (session.hasValidAccessToken()) {
                verifyWithServer();
                return;
            }

            if (session.canRefresh()) {
                refreshSession();
                return;
            }

            clearAndRequireLogin();
        } catch (RuntimeException exception) {
            finishCheck(Result.STORAGE_ERROR);
        }
    }

    private void verifyWithServer() {
        String accessToken;

        try {
            accessToken = session.getAccessToken();
            if (accessToken == null || accessToken.isEmpty()) {
                clearAndRequireLogin();
                return;
            }
        } catch (RuntimeException exception) {
            finishCheck(Result.STORAGE_ERROR);
            return;
        }

        api.get(
                "customer-auth/me.php",
                accessToken,
                response -> {
                    // A reply whose JSON lacks a true success field is treated as a server error,
                    // not as proof that the token is valid.
                    if (!isSuccessfulEnvelope(response)) {
                        finishCheck(Result.SERVER_ERROR);
                        return;
                    }

                    try {
                        // The password-change requirement is read from the local session, not from
                        // the me response body.
                        if (session.mustChangePassword()) {
                            finishCheck(Result.PASSWORD_CHANGE_REQUIRED);
                        } else {
                            finishCheck(Result.AUTHENTICATED);
                        }
                    } catch (RuntimeException exception) {
                        finishCheck(Result.STORAGE_ERROR);
                    }
                },
                error -> {
                    int statusCode = getHttpStatus(error);

                    // On the first 401 of a check the session is refreshed if it can be; a 401
                    // after that refresh, or when no refresh token is usable, clears the session.
                    if (statusCode == 401) {
                        if (!refreshAttempted) {
                            try {
                                if (session.canRefresh()) {
                                    refreshSession();
                                    return;
                                }
                            } catch (RuntimeException exception) {
                                finishCheck(Result.STORAGE_ERROR);
                                return;
                            }
                        }
                        clearAndRequireLogin();
                        return;
                    }

                    // Any other failure, including a status of -1 when there was no HTTP response,
                    // keeps the session and only reports the error class.
                    finishCheck(classifyError(error));
                }
        );
    }

    private void refreshSession() {
        // Guards the one-refresh-per-check rule if this path is reached a second time within the
        // same check.
        if (refreshAttempted) {
            clearAndRequireLogin();
            return;
        }

        refreshAttempted = true;

        String refreshToken;

        try {
            refreshToken = session.getRefreshToken();
            if (refreshToken == null || refreshToken.isEmpty()) {
                clearAndRequireLogin();
                return;
            }
        } catch (RuntimeException exception) {
            finishCheck(Result.STORAGE_ERROR);
            return;
        }

        JSONObject body = new JSONObject();

        try {
            body.put("refresh_token", refreshToken);
        } catch (JSONException exception) {
            finishCheck(Result.SERVER_ERROR);
            return;
        }

        api.post(
                "customer-auth/refresh.php",
                body,
                null,
                response -> {
                    if (!isSuccessfulEnvelope(response)) {
                        finishCheck(Result.SERVER_ERROR);
                        return;
                    }

                    JSONObject data = response.optJSONObject("data");
                    if (data == null) {
                        finishCheck(Result.SERVER_ERROR);
                        return;
                    }

                    try {
                        JsonObject tokenData = JsonParser
                                .parseString(data.toString())
                                .getAsJsonObject();

                        if (!session.saveRefreshedTokens(tokenData)) {
                            finishCheck(Result.STORAGE_ERROR);
                            return;
                        }

                        // Re-verifies with the new access token. refreshAttempted is still true,
                        // so a 401 now clears the session instead of refreshing again.
                        verifyWithServer();
                    } catch (RuntimeException exception) {
                        finishCheck(Result.STORAGE_ERROR);
                    }
                },
                error -> {
                    int statusCode = getHttpStatus(error);

                    // These three statuses are treated as a rejected refresh token, so the stored
                    // session is dropped; other failures, such as a timeout with status -1, leave
                    // it in place and only report the error.
                    if (statusCode == 400 || statusCode == 401 || statusCode == 403) {
                        clearAndRequireLogin();
                    } else {
                        finishCheck(classifyError(error));
                    }
                }
        );
    }

    private static boolean isSuccessfulEnvelope(JSONObject response) {
        // A missing success field counts as failure because the default is false.
        return response != null && response.optBoolean("success", false);
    }

    private static int getHttpStatus(VolleyError error) {
        // -1 marks the case of no HTTP response, such as a timeout, so it never matches a status
        // check.
        if (error == null || error.networkResponse == null) {
            return -1;
        }
        return error.networkResponse.statusCode;
    }

    /**
     * Only timeout, no-connection and network errors map to NETWORK_ERROR; every other error,
     * including null, maps to SERVER_ERROR.
     */
    private static Result classifyError(VolleyError error) {
        if (error instanceof TimeoutError
                || error instanceof NoConnectionError
                || error instanceof NetworkError) {
            return Result.NETWORK_ERROR;
        }

        if (error instanceof AuthFailureError) {
            return Result.SERVER_ERROR;
        }

        if (error instanceof ServerError || error instanceof ParseError) {
            return Result.SERVER_ERROR;
        }

        return Result.SERVER_ERROR;
    }

    /**
     * If the stored session cannot be deleted, the caller gets STORAGE_ERROR instead of
     * LOGIN_REQUIRED, so a failed clear is not reported as a clean sign-out.
     */
    private void clearAndRequireLogin() {
        try {
            boolean deleted = session.clearSession();

            if (!deleted) {
                finishCheck(Result.STORAGE_ERROR);
                return;
            }

            finishCheck(Result.LOGIN_REQUIRED);
        } catch (RuntimeException exception) {
            finishCheck(Result.STORAGE_ERROR);
        }
    }

    private void finishCheck(Result result) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> finishCheck(result));
            return;
        }

        // Both flags are reset before any callback runs, so a callback that calls verifySession
        // starts a fresh check rather than being queued on the finished one.
        checking = false;
        refreshAttempted = false;

        // Copying and clearing before iterating lets callbacks re-enter verifySession and add to
        // the now-empty list without changing the list being iterated.
        List<AuthCallback> callbacks = new ArrayList<>(waitingCallbacks);
        waitingCallbacks.clear();

        for (AuthCallback callback : callbacks) {
            callback.onResult(result);
        }
    }
}
