/*
 * Shows the splash screen and decides where the app starts. A session check through
 * CustomerAuthCoordinator runs only once the brand animation has finished and NetworkMonitor has
 * reported a connection, and either event can be the one that triggers it. The result either
 * replaces the task with the home, password-change or login screen, or shows a retry dialog.
 * checkGeneration tags each check so that a result from a superseded check, or one arriving after
 * onDestroy, is dropped. navigationComplete makes sure that only one navigation ever happens.
 */
package com.lordatix.sharkerdrug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class MainActivity extends AppCompatActivity {

    private View brandContainer;
    private View loadingContainer;
    private TextView loadingText;

    private CustomerAuthCoordinator authCoordinator;
    private NetworkMonitor networkMonitor;

    private AlertDialog networkDialog;
    private AlertDialog errorDialog;

    /**
     * These flags are read and written only on the main thread, because the monitor callback is
     * posted there with runOnUiThread. internetAvailable starts false, so no check can run before
     * the monitor's first callback reports a connection.
     */
    private boolean checkingSession = false;
    private boolean navigationComplete = false;
    private boolean animationComplete = false;
    private boolean internetAvailable = false;

    private int checkGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // Padding by the system bars keeps the splash content out from under the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.main),
                (view, windowInsets) -> {

                    Insets systemBars =
                            windowInsets.getInsets(
                                    WindowInsetsCompat.Type.systemBars());

                    view.setPadding(
                            systemBars.left,
                            systemBars.top,
                            systemBars.right,
                            systemBars.bottom);

                    return windowInsets;
                });

        brandContainer = findViewById(R.id.brandContainer);
        loadingContainer = findViewById(R.id.loadingContainer);
        loadingText = findViewById(R.id.loadingText);

        loadingText.setText(
                "Welcome to Sharker Drug");

        // If the coordinator cannot be created, it stays null. No animation runs and no monitor is
        // created, so onStart skips the monitor and the only way out is closing the app.
        try {
            authCoordinator =
                    CustomerAuthCoordinator.getInstance(this);

        } catch (
                GeneralSecurityException |
                        IOException |
                        RuntimeException exception) {

            loadingContainer.setVisibility(View.GONE);

            new MaterialAlertDialogBuilder(this)
                    .setTitle("Secure Storage Error")
                    .setMessage(
                            "Sharker Drug could not access your secure session storage. Please restart the app.")
                    .setPositiveButton(
                            "Close App",
                            (dialog, which) -> finish())
                    .setCancelable(false)
                    .show();

            return;
        }

        // The brand starts invisible and 24 pixels low, then fades and slides into place over 650
        // ms. The end action both marks the animation done and tries to start the check.
        brandContainer.setAlpha(0f);
        brandContainer.setTranslationY(24f);

        brandContainer.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(650L)
                .withEndAction(() -> {
                    animationComplete = true;
                    beginAuthenticationCheck();
                })
                .start();

        // Losing the connection shows the network dialog. Regaining it dismisses the dialog and
        // tries the check again, and beginAuthenticationCheck's guard still applies.
        networkMonitor =
                new NetworkMonitor(
                        this,
                        available -> runOnUiThread(() -> {
                            internetAvailable = available;

                            if (
                                    navigationComplete ||
                                            isFinishing() ||
                                            isDestroyed()
                            ) {
                                return;
                            }

                            if (available) {
                                dismissNetworkDialog();
                                beginAuthenticationCheck();
                            } else {
                                showNetworkDialog();
                            }
                        }));
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (networkMonitor != null) {
            // Monitoring runs only while the activity is visible: it starts here and stops in
            // onStop.
            networkMonitor.start();
        }
    }

    @Override
    protected void onStop() {

        if (networkMonitor != null) {
            networkMonitor.stop();
        }

        super.onStop();
    }

    private void beginAuthenticationCheck() {

        // Each condition is a reason not to start. If either the animation or the connection is
        // still pending, a check is not started, and the other event's call starts it later. A
        // check already in flight also prevents a second one.
        if (
                !animationComplete ||
                        !internetAvailable ||
                        authCoordinator == null ||
                        checkingSession ||
                        navigationComplete ||
                        isFinishing() ||
                        isDestroyed()
        ) {
            return;
        }

        checkingSession = true;
        loadingContainer.setVisibility(View.VISIBLE);
        loadingText.setText("Just a moment, please...");

        // For example, if the first check holds generation 1 and onDestroy raises the counter to
        // 2, that check's callback sees a mismatch and returns.
        int generation = ++checkGeneration;

        authCoordinator.verifySession(
                result -> {

                    if (
                            generation != checkGeneration ||
                                    navigationComplete ||
                                    isFinishing() ||
                                    isDestroyed()
                    ) {
                        return;
                    }

                    // checkingSession is cleared only for a result that is still current, and this
                    // lets Retry or a reconnect start a new check.
                    checkingSession = false;

                    // The three session outcomes leave the screen. The three error outcomes keep
                    // the splash open, and each one's dialog offers a retry or closing the app.
                    switch (result) {
                        case AUTHENTICATED:
                            navigateTo(HomeActivity.class);
                            break;

                        case PASSWORD_CHANGE_REQUIRED:
                            navigateTo(ChangePasswordActivity.class);
                            break;

                        case LOGIN_REQUIRED:
                            navigateTo(LoginActivity.class);
                            break;

                        case NETWORK_ERROR:
                            loadingText.setText(
                                    "We're having trouble connecting...");

                            showRetryDialog(
                                    "Connection Problem",
                                    "We could not verify your session. Check your connection and try again."
                            );

                            break;

                        case SERVER_ERROR:
                            loadingText.setText(
                                    "Please wait while we reconnect...");

                            showRetryDialog(
                                    "Server Unavailable",
                                    "Sharker Drug could not verify your account right now. Please try again."
                            );

                            break;

                        case STORAGE_ERROR:
                            loadingContainer.setVisibility(View.GONE);

                            showRetryDialog(
                                    "Secure Session Error",
                                    "The app could not read or update your encrypted session."
                            );

                            break;
                    }
                }
        );
    }

    /**
     * The flag is set before starting the activity, so a later callback or a second call cannot
     * launch another screen. Both dialogs are dismissed first, so none outlives the finished
     * activity.
     */
    private void navigateTo(
            Class<?> destination
    ) {

        if (navigationComplete) {
            return;
        }

        navigationComplete = true;

        dismissNetworkDialog();
        dismissErrorDialog();

        Intent intent =
                new Intent(this, destination);

        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
        );

        startActivity(intent);
        finish();
    }

    private void showRetryDialog(
            String title,
            String message
    ) {

        // While a retry dialog is already showing, a second error does not stack another one on
        // top.
        if (
                errorDialog != null &&
                        errorDialog.isShowing()
        ) {
            return;
        }

        errorDialog =
                new MaterialAlertDialogBuilder(this)
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton(
                                "Close App",
                                (dialog, which) -> finish())
                        .setPositiveButton(
                                "Retry",
                                (dialog, which) -> {

                                    // If the connection is gone when Retry is tapped, the user
                                    // gets the network dialog instead of a check that would fail.
                                    if (!internetAvailable) {
                                        showNetworkDialog();
                                        return;
                                    }

                                    beginAuthenticationCheck();
                                })
                        .setCancelable(false)
                        .create();

        errorDialog.show();
    }

    private void showNetworkDialog() {

        // The same guard keeps repeated offline callbacks from opening more than one network
        // dialog.
        if (
                networkDialog != null &&
                        networkDialog.isShowing()
        ) {
            return;
        }

        loadingText.setText(
                "Waiting for your connection...");

        networkDialog =
                new MaterialAlertDialogBuilder(this)
                        .setTitle("No Internet Connection")
                        .setMessage(
                                "Sharker Drug needs an internet connection to verify your account. Please reconnect and try again.")
                        .setPositiveButton(
                                "Retry",
                                (dialog, which) -> {

                                    // The tapped dialog is dismissed only after this listener,
                                    // so it is dropped first and an offline Retry builds and
                                    // shows a new one.
                                    if (internetAvailable) {
                                        beginAuthenticationCheck();
                                    } else {
                                        dismissNetworkDialog();
                                        showNetworkDialog();
                                    }
                                })
                        .setCancelable(false)
                        .create();

        networkDialog.show();
    }

    /**
     * The reference is cleared after dismissing, so the isShowing guards treat the dialog as gone.
     */
    private void dismissNetworkDialog() {

        if (networkDialog != null) {
            networkDialog.dismiss();
            networkDialog = null;
        }
    }

    private void dismissErrorDialog() {

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    @Override
    protected void onDestroy() {

        // Raising the counter makes any session result still in flight fail its generation check,
        // so it cannot navigate or touch views after destruction.
        checkGeneration++;

        dismissNetworkDialog();
        dismissErrorDialog();

        super.onDestroy();
    }
}
