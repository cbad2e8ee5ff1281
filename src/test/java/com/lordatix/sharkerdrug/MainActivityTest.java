/*
 * Robolectric tests of the splash screen's hand-off. With no stored session it starts Login and
 * finishes. While the host network is marked unvalidated it shows a no-internet dialog and starts
 * nothing.
 */
package com.lordatix.sharkerdrug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

import stubs.host.HostNetwork;

public class MainActivityTest extends AppTestBase {

    @Test
    public void withoutStoredSessionSplashOpensLogin() {
        MainActivity splash = startApp();
        assertEquals(1f, view(splash, R.id.brandContainer).getAlpha(), 0f);

        nextStarted(LoginActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineSplashShowsNoInternetDialogAndOpensNothing() {
        HostNetwork.setValidated(app, false);
        MainActivity splash = startApp();

        assertTrue(latestDialog().isShowing());
        assertEquals("No Internet Connection", dialogTitle());
        assertEquals("Waiting for your connection...", text(splash, R.id.loadingText));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Only marking the network validated again lets the splash continue; no dialog button is
        // tapped before Login starts.
        HostNetwork.setValidated(app, true);
        nextStarted(LoginActivity.class);
    }
}
