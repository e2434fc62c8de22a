// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads); the real SDK is not served here.
// Written from this project's callers, with only the members they call.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public final class AppOpenAd extends FullScreenAd {

    private AppOpenAd() {
    }

    public static void load(final Context context, final String ad_unit_id, final AdRequest request, final AppOpenAdLoadCallback callback) {
        answer_load(new AppOpenAd(), callback);
    }

    public void show(final Activity activity) {
        present(null);
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
