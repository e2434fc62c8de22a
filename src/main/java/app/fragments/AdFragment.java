/*
 * Shows a single native ad in a fragment when the account is not pro and ad consent is enabled.
 * The layout holds the ad view in a ViewStub. When the view is created, the stub is inflated into
 * a NativeAdView and an AdLoader requests an ad. When one arrives, the cache helper fills the view
 * with it. Load failures and successes are only logged.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.R;
import app.ads.AdMob;
import app.ads.CacheOfNativeAds;
import app.utils.AppSettings;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import d.ads.AdConsent;
import d.fad7.Fad7;

public final class AdFragment extends Fad7 {


    private static final String ID = "AdFragment";


    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment__ad, container, false
        );
    }


    @Override
    public void onViewCreated(@NonNull final View view,@Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = this.getContext();
        if (
                !AppSettings.isProAccount(context) &&
                        AdConsent.Companion.is_enabled(context)
        ) {
            // Null when the layout has no stub or it has already been inflated, and then no ad is
            // requested.
            final ViewStub stubView = view.findViewById(R.id.stub__ad_view_container);
            if (stubView != null) {
                final NativeAdView ad = (NativeAdView) stubView.inflate();
                // The loader passes each loaded NativeAd to fillAd with the view inflated above;
                // the request itself is built by AdMob.new_ad_request.
                new AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000")
                        .forNativeAd(d -> fillAd(ad, d))
                        .withAdListener(
                                new AdListener() {
                                    @Override
                                    public void onAdFailedToLoad(@NonNull final LoadAdError e) {
                                        Log.e("APKS#201/7.4.4", "AdFragment::onAdFailedToLoad() -> " + e);
                                    }


                                    @Override
                                    public void onAdLoaded() {
                                        Log.i("APKS#201/7.4.4", "AdFragment::onAdLoaded()");
                                    }

                                }
                        )
                        .build()
                        .loadAd(AdMob.new_ad_request(context));
            }
        }
    }


    /**
     * Being static, the load callback that calls this captures only the view, not the fragment.
     */
    private static void fillAd(final NativeAdView ad, final NativeAd d) {
        CacheOfNativeAds.fill_ad(ad, d);
    }


}
