// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads); the real SDK is not served here.
// Written from this project's callers, with only the members they call.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public final class AdLoader {

    private final NativeAd.OnNativeAdLoadedListener on_native_ad;
    private final AdListener listener;

    private AdLoader(final NativeAd.OnNativeAdLoadedListener on_native_ad, final AdListener listener) {
        this.on_native_ad = on_native_ad;
        this.listener = listener;
    }

    /** Delivers one native ad with a plain headline and body on the main looper, then tells the listener. */
    public void loadAd(final AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (on_native_ad != null) on_native_ad.onNativeAdLoaded(new NativeAd("Test ad", "A native ad served by the stand-in."));
            if (listener != null) listener.onAdLoaded();
        });
    }

    public static final class Builder {
        private NativeAd.OnNativeAdLoadedListener on_native_ad;
        private AdListener listener;

        public Builder(final Context context, final String ad_unit_id) {
        }

        public Builder forNativeAd(final NativeAd.OnNativeAdLoadedListener listener) {
            on_native_ad = listener;
            return this;
        }

        public Builder withAdListener(final AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(on_native_ad, listener);
        }
    }
}
