/*
 * Robolectric tests of sign-in and session handling against a local shop server. They cover the
 * splash screen reusing, refreshing or dropping a stored session, the Login form's checks, and the
 * forced password change that one seeded account goes through after login. The helpers chain the
 * app start, the Login form and dialog waits. Each check of the stored tokens builds a new
 * CustomerSessionManager over the application.
 */
package com.lordatix.sharkerdrug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;

import stubs.api.ShopApiServer;

public class SignInTest extends AppTestBase {

    /** From the app's start, types the credentials on Login and taps Sign In. */
    private LoginActivity submitLogin(String identifier, String password) {
        startApp();
        LoginActivity login = followTo(LoginActivity.class);
        // Hands off to the overload that takes an open Login screen, which later tests also call
        // to submit again on the same screen.
        return submitLogin(login, identifier, password);
    }

    private CustomerSessionManager session() throws Exception {
        return new CustomerSessionManager(app);
    }

    private AlertDialog waitForDialog(AlertDialog previous) {
        // A dialog counts only if it is not previous and is showing, so after Retry the wait does
        // not return the old dialog that is still the latest one.
        waitFor(() -> latestDialog() != null && latestDialog() != previous && latestDialog().isShowing());
        return latestDialog();
    }

    @Test
    public void splashConfirmsStoredSessionAndRefreshesExpiredAccessTokenOnce() throws Exception {
        submitLogin("rahim", "Rahim@1234");
        nextStarted(HomeActivity.class);
        String access = session().getAccessToken();
        String refresh = session().getRefreshToken();

        // A second start with a valid access token goes to Home and keeps the same access token,
        // so no refresh was made.
        startApp();
        nextStarted(HomeActivity.class);
        assertEquals(access, session().getAccessToken());

        // Once the server expires access tokens, the splash must refresh before opening Home: both
        // tokens change, so the refresh token is replaced as well.
        server.expireAccessTokens();
        startApp();
        nextStarted(HomeActivity.class);
        assertNotEquals(access, session().getAccessToken());
        assertNotEquals(refresh, session().getRefreshToken());
    }

    @Test
    public void splashClearsRejectedSessionAndOpensLogin() throws Exception {
        submitLogin("rahim", "Rahim@1234");
        nextStarted(HomeActivity.class);

        // A freshly seeded server knows neither token, so me.php and refresh.php both answer 401.
        server.stop();
        // The new server may listen at another address, so the base URL property is updated before
        // the app starts again.
        server = ShopApiServer.start(0);
        System.setProperty(VolleyApiClient.BASE_URL_PROPERTY, server.baseUrl());

        startApp();
        nextStarted(LoginActivity.class);
        // A 401 from both checks makes the splash discard the stored session instead of keeping
        // it.
        assertFalse(session().hasSession());
    }

    @Test
    public void splashOffersRetryWhenServerIsUnreachableAndKeepsSession() throws Exception {
        submitLogin("rahim", "Rahim@1234");
        nextStarted(HomeActivity.class);
        // With the server stopped, requests fail to connect rather than being refused with 401,
        // and in that case the stored session must survive.
        server.stop();

        MainActivity splash = startApp();
        AlertDialog first = waitForDialog(null);
        assertEquals("Connection Problem", dialogTitle());
        assertEquals("We're having trouble connecting...", text(splash, R.id.loadingText));
        assertEquals("Retry", first.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Retry runs a new check, which fails the same way and asks again.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog(first);
        assertEquals("Connection Problem", dialogTitle());
        // While the server stays unreachable, no screen opens and the tokens remain stored.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(session().hasSession());
    }

    @Test
    public void signInWithPhoneOpensHome() throws Exception {
        // The identifier field accepts the phone number as well as the username for the same
        // account.
        LoginActivity login = submitLogin("01711000001", "Rahim@1234");
        nextStarted(HomeActivity.class);
        assertTrue(login.isFinishing());
        assertTrue(session().hasSession());
    }

    @Test
    public void loginKeepsUserOnEmptyFieldAndWrongPassword() throws Exception {
        // An identifier made only of spaces counts as empty, so validation stops before any
        // request and the loading indicator never shows.
        LoginActivity login = submitLogin("  ", "Rahim@1234");
        assertEquals("Enter your phone or username.",
                String.valueOf(this.<TextInputLayout>view(login, R.id.identifierLayout).getError()));
        assertEquals(View.GONE, view(login, R.id.loginLoading).getVisibility());

        // Submitting again on the same screen with a wrong password shows a form-level error and
        // clears the field error left by the first attempt.
        submitLogin(login, "rahim", "Wrong@1234");
        waitFor(() -> view(login, R.id.loginError).getVisibility() == View.VISIBLE);
        assertEquals("Invalid phone/username or password.", text(login, R.id.loginError));
        assertNull(this.<TextInputLayout>view(login, R.id.identifierLayout).getError());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(session().hasSession());
    }

    /**
     * Fills the three password fields and taps Change, so the screen's own checks run before
     * anything is sent.
     */
    private void typePasswords(ChangePasswordActivity screen, String current, String next, String confirm) {
        this.<TextView>view(screen, R.id.currentPasswordInput).setText(current);
        this.<TextView>view(screen, R.id.newPasswordInput).setText(next);
        this.<TextView>view(screen, R.id.confirmPasswordInput).setText(confirm);
        click(screen, R.id.changePasswordButton);
    }

    @Test
    public void requiredPasswordChangeClearsSessionAndNewPasswordSignsIn() throws Exception {
        // This account is sent to ChangePasswordActivity after login instead of Home.
        submitLogin("karim", "Temp@1234");
        ChangePasswordActivity screen = followTo(ChangePasswordActivity.class);

        typePasswords(screen, "Temp@1234", "Karim@5678", "Karim@5678");
        AlertDialog done = waitForDialog(null);
        assertEquals("Password Updated", dialogTitle());
        // The session is already cleared when the success dialog shows, before the user
        // acknowledges it.
        assertFalse(session().hasSession());

        // Confirming the dialog leads back to Login, where the new password must now be used.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginActivity login = followTo(LoginActivity.class);
        submitLogin(login, "karim", "Karim@5678");
        nextStarted(HomeActivity.class);
    }

    @Test
    public void changePasswordRefusesShortOrMismatchedPasswordBeforeAnyRequest() {
        submitLogin("karim", "Temp@1234");
        ChangePasswordActivity screen = followTo(ChangePasswordActivity.class);
        TextInputLayout newLayout = view(screen, R.id.newPasswordLayout);
        TextInputLayout confirmLayout = view(screen, R.id.confirmPasswordLayout);

        // Short@1 is 7 ASCII bytes, one under the 8-byte minimum, so the new-password field shows
        // the length error and no progress appears.
        typePasswords(screen, "Temp@1234", "Short@1", "Short@1");
        assertEquals("Password must contain 8 to 72 UTF-8 bytes.", String.valueOf(newLayout.getError()));
        assertEquals(View.GONE, view(screen, R.id.changePasswordProgress).getVisibility());

        // Four two-byte characters make 8 bytes, so the length passes; the confirmation differs.
        typePasswords(screen, "Temp@1234", "éééé", "éééé ");
        // The new attempt clears the earlier length error and puts the mismatch error on the
        // confirmation field; the button stays enabled because no request was started.
        assertNull(newLayout.getError());
        assertEquals("Passwords do not match.", String.valueOf(confirmLayout.getError()));
        assertEquals(View.GONE, view(screen, R.id.changePasswordProgress).getVisibility());
        assertTrue(view(screen, R.id.changePasswordButton).isEnabled());
    }
}
