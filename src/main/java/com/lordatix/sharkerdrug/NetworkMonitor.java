/*
 * Reports internet connectivity changes to a listener on the main thread. start registers a
 * callback for networks with internet capability. Every callback event, whatever network it names,
 * posts a fresh isConnected check of the active network. The registered flag is shared by start,
 * stop and the posted tasks, so results queued before stop are not delivered. Repeated start or
 * stop calls return early.
 */
package com.lordatix.sharkerdrug;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

public final class NetworkMonitor {
    public interface Listener {
        void onConnectionChanged(boolean connected);
    }

    private final ConnectivityManager manager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    /**
     * Checked when a posted task runs, not when it is posted, so stopping also silences work
     * already queued.
     */
    private boolean registered = false;

    private final ConnectivityManager.NetworkCallback callback =
            new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    dispatch();
                }

                @Override
                public void onLost(Network network) {
                    dispatch();
                }

                @Override
                public void onCapabilitiesChanged(
                        Network network,
                        NetworkCapabilities capabilities
                ) {
                    dispatch();
                }

                @Override
                public void onUnavailable() {
                    dispatch();
                }
            };

    public NetworkMonitor(Context context, Listener listener) {
        manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    /**
     * Counts as connected only when the active network has internet capability and the system has
     * validated it. A network that joins but fails validation reports false.
     */
    public boolean isConnected() {
        if (manager == null) {
            return false;
        }

        Network activeNetwork = manager.getActiveNetwork();

        if (activeNetwork == null) {
            return false;
        }

        NetworkCapabilities capabilities =
                manager.getNetworkCapabilities(activeNetwork);

        return capabilities != null &&
                capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET
                ) &&
                capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED
                );
    }

    /**
     * Each event re-reads the overall state instead of using the callback's network, so the
     * listener can receive the same value several times in a row.
     */
    private void dispatch() {
        mainHandler.post(() -> {
            if (registered) {
                listener.onConnectionChanged(isConnected());
            }
        });
    }

    public void start() {
        if (registered || manager == null) {
            return;
        }

        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        try {
            manager.registerNetworkCallback(request, callback);
            registered = true;
            // Sends the current state at once; registered is set first so this dispatch is not
            // dropped by its own check.
            dispatch();

        } catch (RuntimeException exception) {
            registered = false;
            // dispatch() would drop the state while unregistered, so it is posted directly.
            mainHandler.post(() -> listener.onConnectionChanged(isConnected()));
        }
    }

    public void stop() {
        if (!registered || manager == null) {
            return;
        }

        // Cleared before unregistering so any dispatch already posted sees false and does nothing.
        registered = false;

        try {
            manager.unregisterNetworkCallback(callback);
        } catch (RuntimeException ignored) {
            // Unregistering failures are ignored.
        }

        // Removes every pending task on this handler; the registered check already makes them
        // no-ops, and this stops them from running at all.
        mainHandler.removeCallbacksAndMessages(null);
    }
}
