/*
 * Support screen with three tappable views: back closes the screen, call hands the configured
 * support number to the phone dialer, and developer opens a dialog with the developer's name and
 * website that can go on to open that site in a browser. Each launch of another app is wrapped so
 * that a device with no matching app gets an explanatory alert dialog instead of a crash.
 */
package com.lordatix.sharkerdrug;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ContactSupportActivity extends AppCompatActivity {

    /**
     * If this is blank or only whitespace, the call button shows a not-configured dialog instead
     * of launching the dialer.
     */
    private static final String SUPPORT_PHONE = "01700000000";

    private static final String DEVELOPER_NAME = "Example Studio";
    private static final String DEVELOPER_WEBSITE = "https://developer.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_support);

        View back = findViewById(R.id.supportBack);
        View call = findViewById(R.id.supportCall);
        View developer = findViewById(R.id.supportDeveloper);

        back.setOnClickListener(v -> finish());
        call.setOnClickListener(v -> openPhoneDialer());
        developer.setOnClickListener(v -> showDeveloperInformation());
    }

    private void openPhoneDialer() {
        // Trimming first means a whitespace-only number also counts as not configured.
        if (SUPPORT_PHONE.trim().isEmpty()) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Call Support")
                    .setMessage("The pharmacy support phone number has not been configured yet.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        // fromParts builds a tel: URI from the raw number and encodes it as needed; ACTION_DIAL
        // only pre-fills the dialer and leaves placing the call to the user, so no call permission
        // is needed.
        Uri dialerUri = Uri.fromParts("tel", SUPPORT_PHONE, null);
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, dialerUri);

        try {
            // startActivity throws ActivityNotFoundException when no installed app handles
            // ACTION_DIAL, and the catch turns that into a dialog.
            startActivity(dialIntent);
        } catch (ActivityNotFoundException ignored) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Unable to Open Dialer")
                    .setMessage("No phone dialer is available on this device.")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * Close just dismisses the dialog; only Visit Website goes on to launch the browser.
     */
    private void showDeveloperInformation() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("App Developer")
                .setMessage(
                        "Developed by " + DEVELOPER_NAME + "\n\n"
                                + "Website: " + DEVELOPER_WEBSITE
                )
                .setNegativeButton("Close", null)
                .setPositiveButton("Visit Website", (dialog, which) -> openDeveloperWebsite())
                .show();
    }

    private void openDeveloperWebsite() {
        // Same fallback as the dialer: if no activity can view the website URI, the user sees a
        // dialog rather than a crash.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DEVELOPER_WEBSITE));

        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException ignored) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Unable to Open Website")
                    .setMessage("No browser is available on this device.")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }
}
