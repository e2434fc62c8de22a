/*
 * Keeps up to 20 loaded native ads, keyed by a long chosen by the caller, and binds them into a
 * NativeAdView. On a cache hit fill_ad_or_load binds the cached ad at once. On a miss it only
 * starts a load, stores the result under the key and runs the caller's callback; the caller must
 * then call again, or call fill_ad, to display it. fill_ad looks up each asset view by id, binds
 * the ones present and hides those whose ad field is empty.
 */
package app.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

@SuppressWarnings("WeakerAccess")
public final class CacheOfNativeAds {

        private static final String TAG = "APKS#121/7.3.11";
        private static final String ID = "CacheOfNativeAds";
        /**
         * LruCache counts each entry as size 1 by default, so this is an entry count: the 21st
         * distinct key put evicts the least recently used ad.
         */
        private static final int CACHE_SIZE = 20;

        private final LruCache<Long, NativeAd> cache = new LruCache<>(CACHE_SIZE);

        public void fill_ad_or_load(
                final Context       context,
                final long          key,
                final NativeAdView  adView,
                final Runnable      on_ad_loaded) {
                // A hit also marks the key as most recently used, which protects ads shown often
                // from eviction.
                final NativeAd ad = cache.get(key);
                if(ad != null) fill_ad(adView, ad);
                else {
                        final String unitId = "ca-app-pub-0000000000000000/0000000002";
                        final AdLoader.Builder builder = new AdLoader.Builder(context, unitId);
                        // On a miss adView is left untouched. The callback runs only after the
                        // put, so a repeat call with the same key then hits the cache. Two calls
                        // for one key before a load finishes each start a request, and the later
                        // result replaces the earlier one.
                        builder.forNativeAd(ad2 -> {
                                cache.put(key, ad2);
                                on_ad_loaded.run();
                        });
                        // The listener only logs. On failure on_ad_loaded never runs and the key
                        // stays absent, so the next call for that key retries the load.
                        final AdLoader adLoader = builder.withAdListener(new AdListener() {

                                @Override
                                public void onAdLoaded() {
                                        Log.i(TAG, ID + "::onAdLoaded()");
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull final LoadAdError e) {
                                        Log.e(TAG, ID + "::onAdFailedToLoad() -> " + e);
                                }

                        }).build();
                        final AdRequest adRequest = AdMob.new_ad_request(context);
                        adLoader.loadAd(adRequest);
                }
        }

        /**
         * The headline and body views are used without a null check, so every layout passed here
         * must contain text__headline and text__body. The other asset views are optional and
         * skipped when missing.
         */
        public static void fill_ad(
                final NativeAdView  adView,
                final NativeAd      ad) {

                final TextView headline = adView.findViewById(R.id.text__headline);
                headline.setText(ad.getHeadline());
                headline.setVisibility(View.VISIBLE);
                adView.setHeadlineView(headline);

                // Placeholder views, where the layout has them, are hidden once the real text is
                // shown.
                final View headline_placeholder = adView.findViewById(R.id.text__headline__placeholder);
                if(headline_placeholder != null)
                        headline_placeholder.setVisibility(View.GONE);

                final TextView body = adView.findViewById(R.id.text__body);
                body.setVisibility(View.VISIBLE);
                body.setText(ad.getBody());
                adView.setBodyView(body);

                final View body_placeholder = adView.findViewById(R.id.text__body__placeholder);
                if(body_placeholder != null)
                        body_placeholder.setVisibility(View.GONE);

                final TextView callToAction = adView.findViewById(R.id.cmd__call_to_action);
                if(callToAction != null) {
                        callToAction.setText(ad.getCallToAction());
                        adView.setCallToActionView(callToAction);
                }

                // The media view is only registered with the ad view; no content is set on it
                // here.
                final MediaView mediaView = adView.findViewById(R.id.image__app_icon);
                if(mediaView != null) adView.setMediaView(mediaView);

                final RatingBar starRating = adView.findViewById(R.id.rating_bar__stars);
                if(starRating != null) {
                        adView.setStarRatingView(starRating);
                        final Double rating = ad.getStarRating();
                        // A missing rating hides the bar. A rating of 4.5, for example, becomes
                        // setRating(4.5f).
                        if(rating == null) starRating.setVisibility(View.GONE);
                        else {
                                starRating.setVisibility(View.VISIBLE);
                                starRating.setRating(rating.floatValue());
                        }
                }

                final TextView    price = adView.findViewById(R.id.text__price);
                if(price != null) {
                        final String textPrice = ad.getPrice();
                        // An empty or null price hides the view and leaves it unregistered with
                        // adView; the store field below follows the same rule.
                        if(TextUtils.isEmpty(textPrice)) price.setVisibility(View.GONE);
                        else {
                                price.setVisibility(View.VISIBLE);
                                price.setText(textPrice);
                                adView.setPriceView(price);
                        }
                }

                final TextView store = adView.findViewById(R.id.text__store);
                if(store != null) {
                        final String textStore = ad.getStore();
                        if(TextUtils.isEmpty(textStore)) store.setVisibility(View.GONE);
                        else {
                                store.setVisibility(View.VISIBLE);
                                store.setText(textStore);
                                adView.setStoreView(store);
                        }
                }
                // Called last, after every asset view present has been registered on adView.
                adView.setNativeAd(ad);
        }
}
