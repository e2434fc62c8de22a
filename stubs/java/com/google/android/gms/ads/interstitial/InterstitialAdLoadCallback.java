// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads); the real SDK is not served here.
// Written from this project's callers, with only the members they call.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
