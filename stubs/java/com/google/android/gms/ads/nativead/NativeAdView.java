// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads); the real SDK is not served here.
// Written from this project's callers, with only the members they call.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** Holds a native ad and the views that show its assets. */
public final class NativeAdView extends FrameLayout {

    private View headline_view, body_view, call_to_action_view, star_rating_view, price_view, store_view;
    private MediaView media_view;
    private NativeAd native_ad;

    public NativeAdView(final Context context) {
        super(context);
    }

    public NativeAdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHeadlineView(final View view) {
        headline_view = view;
    }

    public void setBodyView(final View view) {
        body_view = view;
    }

    public void setCallToActionView(final View view) {
        call_to_action_view = view;
    }

    public void setMediaView(final MediaView view) {
        media_view = view;
    }

    public void setStarRatingView(final View view) {
        star_rating_view = view;
    }

    public void setPriceView(final View view) {
        price_view = view;
    }

    public void setStoreView(final View view) {
        store_view = view;
    }

    public void setNativeAd(final NativeAd ad) {
        native_ad = ad;
    }
}
