/*
 * Adds interstitial and rewarded full-screen ads to the activities built on it. Both ads are
 * loaded in onCreate unless the account is pro or AdConsent.Companion.is_enabled returns false,
 * and only MainActivity instances actually request them. Each ad lives in one field from a
 * successful load until it is dismissed. Dismissal clears the field and starts a new load, so at
 * most one ad of each kind is ready at a time. Lifecycle callbacks keep a visible flag that
 * showInterstitialAd checks, and a rewarded ad whose reward was earned opens the key-store
 * creation activity once it is dismissed.
 */
package app.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.R;
import app.ads.AdMob;
import app.utils.AppSettings;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import d.ads.AdConsent;
import d.res.DickToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseAdsActivity extends BaseActivity {

        private static final String TAG = "APKS#121/7.3.11";
        private static final String ID = "BaseAdsActivity";

        /**
         * Records which rewarded ad earned its reward. The reward listener in
         * show_rewarded_ad_for_creating_new_keystore writes it, and the dismissal handler reads it
         * and then clears it. The synchronized wrapper makes each put, get and clear atomic on its
         * own.
         */
        private final @NonNull Map<RewardedAd, Boolean> map_rewards = Collections.synchronizedMap(new HashMap<>());

        /**
         * True after onStart or onResume and false after onPause or onStop, so an activity that is
         * paused but still started counts as not visible.
         */
        private boolean visible = false;
        private InterstitialAd interstitial_ad;
        private RewardedAd rewarded_ad;
        private ViewGroup adViewContainer;

        @Override protected void onCreate(final Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Pro accounts skip loading entirely, so both ad fields stay null.
                // showInterstitialAd then returns false and the rewarded path shows the toast.
                if(AppSettings.isProAccount(this)) return;
                if(AdConsent.Companion.is_enabled(this)) {
                        setup_interstitial_ad();
                        setup_rewarded_ad();
                }
        }

        @Override public void setContentView(final int layoutResID) {
                super.setContentView(layoutResID);
        }

        @Override public void setContentView(final View view) {
                super.setContentView(view);
        }

        @Override public void setContentView(
                final View                view,
                final ViewGroup.LayoutParams params) {
                super.setContentView(view, params);
        }

        @Override
        protected void onStart() {
                super.onStart();
                visible = true;
        }

        @Override
        protected void onResume() {
                super.onResume();
                visible = true;
        }

        @Override
        protected void onPause() {
                super.onPause();
                visible = false;
        }

        @Override
        protected void onStop() {
                super.onStop();
                visible = false;
        }

        @Override
        protected void onDestroy() {
                super.onDestroy();
        }

        /**
         * True only between a successful interstitial load and that ad's dismissal, so subclasses
         * can check it before calling showInterstitialAd.
         */
        @SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted"})
        protected boolean isInterstitialAdAvailable() {
                return interstitial_ad != null;
        }

        /**
         * Hook called after an interstitial is dismissed. Returning false, the default, makes the
         * base class load the next interstitial; returning true skips that reload.
         */
        protected boolean onAdMobInterstitialAdClosed() {
                return false;
        }

        /**
         * Hook called when an interstitial appears, after the last-viewed time has been saved.
         */
        protected void onAdMobInterstitialAdOpened() {
        }

        /**
         * Called after the loaded ad is stored and its callback attached, so
         * isInterstitialAdAvailable already returns true here.
         */
        protected void onAdMobInterstitialAdLoaded() {
        }

        private void setup_interstitial_ad() {

                // The pro check is repeated because this method also runs again from the dismissal
                // callback, not only from onCreate.
                if(AppSettings.isProAccount(this)) return;
                // Subclasses other than MainActivity never load, so their interstitial field stays
                // null.
                if( ! (this instanceof MainActivity)) return;

                final String adUnitId = "ca-app-pub-0000000000000000/0000000001";

                final AdRequest adRequest = AdMob.new_ad_request(this);

                InterstitialAd.load(this, adUnitId, adRequest, new InterstitialAdLoadCallback() {

                        @Override
                        public void onAdLoaded(final InterstitialAd ad) {
                                Log.i(TAG, ID + " -> InterstitialAd -> onAdLoaded() -> ");
                                interstitial_ad = ad;
                                if(ad != null) ad.setFullScreenContentCallback(new FullScreenContentCallback() {

                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                                super.onAdShowedFullScreenContent();
                                                // Stores the wall-clock time in milliseconds at the
                                                // moment the ad becomes visible, not when it loaded
                                                // or closed.
                                                AppSettings.setInterstitialAdLastViewed(BaseAdsActivity.this, System.currentTimeMillis());
                                                onAdMobInterstitialAdOpened();
                                        }

                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                                super.onAdDismissedFullScreenContent();
                                                // Cleared before the hook so
                                                // isInterstitialAdAvailable returns false during the
                                                // next load; a new ad is available only after its
                                                // onAdLoaded runs.
                                                interstitial_ad = null;
                                                if( ! onAdMobInterstitialAdClosed())
                                                        setup_interstitial_ad();
                                        }
                                });
                                onAdMobInterstitialAdLoaded();
                        }

                        @Override
                        public void onAdFailedToLoad(final LoadAdError e) {
                                Log.e(TAG, ID + " -> InterstitialAd -> onAdFailedToLoad() -> " + e);
                        }
                });
        }

        private void setup_rewarded_ad() {
                if(AppSettings.isProAccount(this)) return;
                if( ! (this instanceof MainActivity)) return;
                // Detaches the handler from the previous ad, so a late dismissal event from that
                // ad no longer triggers the reload and navigation below.
                if(rewarded_ad != null) rewarded_ad.setFullScreenContentCallback(null);
                final String adUnitId = AdMob.getRewardedVideoAdUnitId(this);
                final AdRequest adRequest = AdMob.new_ad_request(this);
                RewardedAd.load(this, adUnitId, adRequest, new RewardedAdLoadCallback() {
                        @Override public void onAdLoaded(final RewardedAd ad) {
                                Log.i(TAG, ID + " -> RewardedAd -> onAdLoaded() -> ");
                                rewarded_ad = ad;
                                if(ad != null) {
                                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                                @Override public void onAdDismissedFullScreenContent() {
                                                        super.onAdDismissedFullScreenContent();
                                                        Log.i(TAG, ID + " -> RewardedAd -> onAdDismissedFullScreenContent() -> ");
                                                        // Reads the field rather than the callback's own ad.
                                                        // The field is only replaced after this reload
                                                        // finishes, so it still holds the dismissed ad and
                                                        // matches the key the reward listener used.
                                                        final RewardedAd ad = rewarded_ad;
                                                        final Boolean    rewarded = map_rewards.get(ad);
                                                        // Clearing before the reload leaves the map empty
                                                        // for the next ad. A dismissal without a reward
                                                        // finds null here and causes no navigation.
                                                        map_rewards.clear();
                                                        rewarded_ad = null;
                                                        setup_rewarded_ad();
                                                        // Boolean.TRUE.equals also handles null, so the
                                                        // activity opens only when a reward was actually
                                                        // recorded for this ad.
                                                        if(Boolean.TRUE.equals(rewarded)) Activities.start_new_activity_to_create_key_store(BaseAdsActivity.this);
                                                }
                                        });
                                }
                        }
                        @Override public void onAdFailedToLoad(final LoadAdError e) {
                                Log.e(TAG, ID + " -> RewardedAd -> onAdFailedToLoad() -> " + e);
                        }
                });
        }

        @SuppressWarnings({"UnusedReturnValue", "UnusedAssignment"})
        public boolean show_rewarded_ad_for_creating_new_keystore() {
                // The local copy is captured by the lambda, so the reward is keyed by exactly the
                // ad being shown even if the field changes later.
                final RewardedAd rewarded_ad = this.rewarded_ad;
                if(rewarded_ad != null) {
                        // Returns true once showing is requested, not once the reward is earned;
                        // the reward is acted on only at dismissal.
                        rewarded_ad.show(this, rewardItem -> map_rewards.put(rewarded_ad, true));
                        return true;
                }
                // Reached when no rewarded ad is loaded: a pro account, a subclass other than
                // MainActivity, consent not enabled, or a load that is still pending or has
                // failed.
                DickToast.toast_long_with(this, R.string.msg__video_ad_not_available_try_again_later);
                return false;
        }

        public boolean showInterstitialAd() {
                if( ! visible) return false; // cannot display interstitial ads when this activity is not in foreground
                // The local copy keeps the null check and the show call working on the same ad.
                final InterstitialAd interstitial_ad = this.interstitial_ad;
                if(interstitial_ad == null) return false;
                interstitial_ad.show(this);
                return true;
        }
}
