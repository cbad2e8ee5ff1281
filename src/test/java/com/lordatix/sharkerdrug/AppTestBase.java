package com.lordatix.sharkerdrug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.api.ShopApiServer;
import stubs.host.AndroidKeyStoreProvider;
import stubs.host.HostNetwork;

/**
 * Runs the app as its host would: a fresh stand-in API on a loopback port, a validated network,
 * and the app started from MainActivity, following the activities that it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ShopApiServer server;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        AndroidKeyStoreProvider.install();
        // Each test is a new process for the app: its singletons start empty.
        resetSingleton(VolleyApiClient.class);
        resetSingleton(CustomerAuthCoordinator.class);
        server = ShopApiServer.start(0);
        System.setProperty(VolleyApiClient.BASE_URL_PROPERTY, server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // The host starts the manifest's providers with the app; Robolectric leaves that to us.
        Robolectric.setupContentProvider(PicassoProvider.class);
        HostNetwork.setValidated(app, true);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    private static void resetSingleton(Class<?> type) throws Exception {
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts the launcher activity and lets its splash animation finish. */
    protected MainActivity startApp() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(Duration.ofMillis(700));
        return splash;
    }

    /** Waits for the next activity intent that the app starts. */
    protected Intent nextIntent() {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits for the next activity that the app starts and checks its type. */
    protected Intent nextStarted(Class<? extends Activity> type) {
        Intent intent = nextIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the next activity that the app starts, checks its type and starts it. */
    protected <T extends Activity> T followTo(Class<T> type) {
        return Robolectric.buildActivity(type, nextStarted(type)).setup().get();
    }

    /** Signs in from the app's start and returns the activity that the login opens. */
    protected <T extends Activity> T signIn(String identifier, String password, Class<T> next) {
        startApp();
        submitLogin(followTo(LoginActivity.class), identifier, password);
        return followTo(next);
    }

    /** Types the credentials on Login and taps Sign In. */
    protected LoginActivity submitLogin(LoginActivity login, String identifier, String password) {
        this.<TextView>view(login, R.id.identifierInput).setText(identifier);
        this.<TextView>view(login, R.id.passwordInput).setText(password);
        click(login, R.id.loginButton);
        return login;
    }

    protected HomeActivity signIn() {
        return signIn("rahim", "Rahim@1234", HomeActivity.class);
    }

    @SuppressWarnings("unchecked")
    protected <V extends View> V view(Activity activity, int id) {
        return (V) activity.findViewById(id);
    }

    protected void click(Activity activity, int id) {
        view(activity, id).performClick();
        idle(Duration.ofMillis(10));
    }

    /** Waits until the list has laid out the row at this position and returns its view. */
    protected View row(RecyclerView list, int position) {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected String text(Activity activity, int id) {
        return this.<TextView>view(activity, id).getText().toString();
    }

    protected AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected String dialogTitle() {
        TextView title = latestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return title.getText().toString();
    }

    /** Runs the main looper, moving its clock on, until the condition holds (at most 15 s). */
    protected void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for the app");
            }
            idle(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }

    protected void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
