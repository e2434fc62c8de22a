// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads); the real SDK is not served here.
// Written from this project's callers, with only the members they call.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * What the interstitial, app-open and rewarded ads share: each one is shown once, on the main
 * looper, then dismissed; a second show fails.
 */
public abstract class FullScreenAd {

    private volatile FullScreenContentCallback callback;
    private boolean shown;

    public void setFullScreenContentCallback(final FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Shows the ad; while_shown runs between the shown and the dismissed callbacks. */
    protected final synchronized void present(final Runnable while_shown) {
        if (shown) {
            post(() -> {
                final FullScreenContentCallback c = callback;
                if (c != null) c.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", "stand-in"));
            });
            return;
        }
        shown = true;
        post(() -> {
            final FullScreenContentCallback c = callback;
            if (c != null) c.onAdShowedFullScreenContent();
            if (while_shown != null) while_shown.run();
            post(() -> {
                final FullScreenContentCallback c2 = callback;
                if (c2 != null) c2.onAdDismissedFullScreenContent();
            });
        });
    }

    /** Answers a load on the main looper, as loads do. */
    protected static <AdT extends FullScreenAd> void answer_load(final AdT ad, final AdLoadCallback<AdT> callback) {
        post(() -> callback.onAdLoaded(ad));
    }

    private static void post(final Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
