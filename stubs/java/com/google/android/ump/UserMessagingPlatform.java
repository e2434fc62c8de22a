// Stand-in for the User Messaging Platform SDK (com.google.android.ump); the real SDK is not served here.
// Written from this project's callers, with only the members they call.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The consent form and the privacy-options form are plain dialogs (a title and an OK button);
 * closing one reports its dismissal, with no error, to the listener.
 */
public final class UserMessagingPlatform {

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(final Context context) {
        return ConsentInformation.INSTANCE;
    }

    /** Shows the consent form while consent is REQUIRED; closing it makes the status OBTAINED. */
    public static void loadAndShowConsentFormIfRequired(final Activity activity, final ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ConsentInformation.INSTANCE.getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED)
                listener.onConsentFormDismissed(null);
            else show(activity, "Consent", () -> {
                ConsentInformation.set_obtained();
                listener.onConsentFormDismissed(null);
            });
        });
    }

    public static void showPrivacyOptionsForm(final Activity activity, final ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> show(activity, "Privacy options", () -> listener.onConsentFormDismissed(null)));
    }

    private static void show(final Activity activity, final String title, final Runnable on_dismissed) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> on_dismissed.run())
                .show();
    }
}
