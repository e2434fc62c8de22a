// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads); the real SDK is not served here.
// Written from this project's callers, with only the members they call.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public final class InterstitialAd extends FullScreenAd {

    private InterstitialAd() {
    }

    public static void load(final Context context, final String ad_unit_id, final AdRequest request, final InterstitialAdLoadCallback callback) {
        answer_load(new InterstitialAd(), callback);
    }

    public void show(final Activity activity) {
        present(null);
    }
}
