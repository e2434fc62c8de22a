// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads); the real SDK is not served here.
// Written from this project's callers, with only the members they call.
package com.google.android.gms.ads;

/** What a full-screen ad's load answers with. */
public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(final AdT ad) {
    }

    public void onAdFailedToLoad(final LoadAdError error) {
    }
}
