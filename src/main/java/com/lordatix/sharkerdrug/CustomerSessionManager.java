/*
 * Stores the signed-in customer's access and refresh tokens, their expiry times and a few profile
 * fields in encrypted shared preferences, and answers whether the session can still be used.
 * saveLogin takes a full login response, while saveRefreshedTokens takes only the token part. Both
 * read the JSON through lenient getters and refuse input that lacks both tokens or positive
 * lifetimes, then turn relative lifetimes into absolute millisecond timestamps. The validity
 * checks compare those timestamps with the clock, using a one-minute margin. Every public method
 * other than the constructor is synchronized on the instance, and writes use commit, so the
 * returned boolean reports whether the write reached storage.
 */
package com.lordatix.sharkerdrug;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class CustomerSessionManager {
    private static final String FILE_NAME = "sharker_customer_secure_session";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_ACCESS_EXPIRES = "access_expires_at_ms";
    private static final String KEY_REFRESH_EXPIRES = "refresh_expires_at_ms";
    private static final String KEY_MUST_CHANGE_PASSWORD = "must_change_password";
    private static final String KEY_CUSTOMER_ID = "customer_id";
    private static final String KEY_CUSTOMER_NAME = "customer_name";
    /**
     * Margin subtracted from each stored expiry, so a token with 30 seconds left already counts as
     * expired.
     */
    private static final long EXPIRY_BUFFER_MS = 60_000L;

    /**
     * Encrypted store. Preference keys are encrypted with AES256-SIV and values with AES256-GCM
     * under the app's master key.
     */
    private final SharedPreferences preferences;

    /**
     * Uses the application context so the instance holds no activity. Creating the key or opening
     * the encrypted file can throw, and callers must handle that.
     */
    public CustomerSessionManager(Context context) throws GeneralSecurityException, IOException {
        Context appContext = context.getApplicationContext();
        MasterKey masterKey = new MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

        preferences = EncryptedSharedPreferences.create(
                appContext,
                FILE_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    /**
     * Returns the element's string form, so a number such as 42 comes back as "42". Returns "" for
     * a null source object, a missing key, a JSON null, or an array or object value.
     */
    private static String getString(@Nullable JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return "";
        }
        JsonElement element = object.get(key);
        if (!element.isJsonPrimitive()) {
            return "";
        }
        try {
            return element.getAsString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Returns 0 for a missing key, a JSON null or a value Gson cannot convert, such as the string
     * "abc". The save methods treat 0 as invalid.
     */
    private static long getLong(@Nullable JsonObject object, String key) {
        try {
            return object != null && object.has(key) && !object.get(key).isJsonNull()
                    ? object.get(key).getAsLong()
                    : 0L;
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    /**
     * Returns false unless the key holds a value Gson reads as true. Conversion errors also give
     * false.
     */
    private static boolean getBoolean(@Nullable JsonObject object, String key) {
        try {
            return object != null && object.has(key) && !object.get(key).isJsonNull()
                    && object.get(key).getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Converts a lifetime in seconds into an absolute epoch-millisecond expiry: 3600 at now =
     * 1,000,000 gives 4,600,000. Non-positive input gives 0, which isBeforeExpiry treats as
     * expired.
     */
    private static long calculateExpiry(long secondsFromNow) {
        if (secondsFromNow <= 0) {
            return 0L;
        }

        long now = System.currentTimeMillis();
        // Reject values that would overflow when converted to an absolute timestamp
        if (secondsFromNow > (Long.MAX_VALUE - now) / 1_000L) {
            return 0L;
        }
        return now + secondsFromNow * 1_000L;
    }

    /**
     * Saves a full login response in one edit, so the tokens, both expiries, the password-change
     * flag and the customer id and name are replaced together. Returns false without writing when
     * either token is blank or either lifetime is not positive.
     */
    public synchronized boolean saveLogin(@Nullable JsonObject loginData) {
        if (loginData == null) {
            return false;
        }

        String accessToken = getString(loginData, "access_token");
        String refreshToken = getString(loginData, "refresh_token");
        long accessSeconds = getLong(loginData, "expires_in");
        long refreshSeconds = getLong(loginData, "refresh_expires_in");
        if (accessToken.isEmpty() || refreshToken.isEmpty()
                || accessSeconds <= 0 || refreshSeconds <= 0) {
            return false;
        }

        // When the customer field is absent or is not an object, id and name are still written, as
        // empty strings. This overwrites values stored by an earlier login.
        JsonObject customer = loginData.has("customer") && loginData.get("customer").isJsonObject()
                ? loginData.getAsJsonObject("customer")
                : null;
        String customerId = getString(customer, "id");
        String customerName = getString(customer, "name");

        return preferences.edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_REFRESH_TOKEN, refreshToken)
                .putLong(KEY_ACCESS_EXPIRES, calculateExpiry(accessSeconds))
                .putLong(KEY_REFRESH_EXPIRES, calculateExpiry(refreshSeconds))
                .putBoolean(KEY_MUST_CHANGE_PASSWORD, getBoolean(loginData, "must_change_password"))
                .putString(KEY_CUSTOMER_ID, customerId)
                .putString(KEY_CUSTOMER_NAME, customerName)
                .commit();
    }

    /**
     * Updates only the tokens and expiries after a refresh, keeping the stored customer fields and
     * password flag. Validation is the same as in saveLogin.
     */
    public synchronized boolean saveRefreshedTokens(@Nullable JsonObject tokenData) {
        if (tokenData == null) {
            return false;
        }

        String accessToken = getString(tokenData, "access_token");
        String refreshToken = getString(tokenData, "refresh_token");
        long accessSeconds = getLong(tokenData, "expires_in");
        long refreshSeconds = getLong(tokenData, "refresh_expires_in");
        if (accessToken.isEmpty() || refreshToken.isEmpty()
                || accessSeconds <= 0 || refreshSeconds <= 0) {
            return false;
        }

        return preferences.edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_REFRESH_TOKEN, refreshToken)
                .putLong(KEY_ACCESS_EXPIRES, calculateExpiry(accessSeconds))
                .putLong(KEY_REFRESH_EXPIRES, calculateExpiry(refreshSeconds))
                .commit();
    }

    /**
     * True when both tokens are stored, whether or not either has expired.
     */
    public synchronized boolean hasSession() {
        return !getAccessToken().isEmpty() && !getRefreshToken().isEmpty();
    }

    public synchronized boolean hasValidAccessToken() {
        return !getAccessToken().isEmpty() && isBeforeExpiry(KEY_ACCESS_EXPIRES);
    }

    public synchronized boolean canRefresh() {
        return !getRefreshToken().isEmpty() && isBeforeExpiry(KEY_REFRESH_EXPIRES);
    }

    /**
     * Returns false when no expiry is stored (0) or when the current time is within
     * EXPIRY_BUFFER_MS of the expiry. Its callers are synchronized.
     */
    private boolean isBeforeExpiry(String key) {
        long expiresAt = preferences.getLong(key, 0L);
        return expiresAt > 0 && System.currentTimeMillis() < expiresAt - EXPIRY_BUFFER_MS;
    }

    public synchronized String getAccessToken() {
        return preferences.getString(KEY_ACCESS_TOKEN, "");
    }

    public synchronized String getRefreshToken() {
        return preferences.getString(KEY_REFRESH_TOKEN, "");
    }

    /**
     * Returns an empty string when no token is stored, so callers can test for emptiness instead
     * of receiving "Bearer ".
     */
    public synchronized String getAuthorizationHeader() {
        String accessToken = getAccessToken();
        return accessToken.isEmpty() ? "" : "Bearer " + accessToken;
    }

    public synchronized boolean mustChangePassword() {
        return preferences.getBoolean(KEY_MUST_CHANGE_PASSWORD, false);
    }

    public synchronized String getCustomerId() {
        return preferences.getString(KEY_CUSTOMER_ID, "");
    }

    public synchronized String getCustomerName() {
        return preferences.getString(KEY_CUSTOMER_NAME, "");
    }

    public synchronized boolean setMustChangePassword(boolean mustChangePassword) {
        return preferences.edit()
                .putBoolean(KEY_MUST_CHANGE_PASSWORD, mustChangePassword)
                .commit();
    }

    /**
     * Removes every key in this encrypted file, including the customer fields and the password
     * flag.
     */
    public synchronized boolean clearSession() {
        return preferences.edit().clear().commit();
    }
}
