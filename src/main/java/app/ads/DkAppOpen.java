/*
 * Shows an app-open full-screen ad whenever the whole process comes to the foreground. The
 * constructor registers for per-activity callbacks, which track the latest started or resumed
 * activity, and for process lifecycle events, whose ON_START calls show. show displays a loaded ad
 * over that activity, or starts a load and returns false when none is ready. After dismissal or a
 * failed show the ad is dropped and a fresh load begins, so an ad is normally waiting for the next
 * foreground.
 */
package app.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.utils.AppSettings;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DkAppOpen implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

        private static final String TAG = "APKS#121/7.3.11";
        private static final String ID = "DkAppOpen";
        /**
         * Static, so it is shared by every instance. It is set only once an ad is actually on
         * screen and cleared on dismissal, which blocks a second show while one is displayed.
         */
        private static final AtomicBoolean IS_SHOWING = new AtomicBoolean(false);

        private final Application app;
        private Activity front_activity;
        private AppOpenAd ad;
        private LoadAdError err;

        /**
         * Registration happens here, so each constructed instance adds its own callbacks and
         * observer.
         */
        public DkAppOpen(final Application app) {
                this.app = app;
                app.registerActivityLifecycleCallbacks(this);
                ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START) public void onStart() {
                Log.i(TAG, ID + "::onStart()");
                show();
        }

        @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
        public boolean load() {
                if(AppSettings.isProAccount(app)) return false;
                if(isLoaded()) return true;
                Log.i(TAG, ID + " -> loading AppOpenAd: " + "ca-app-pub-0000000000000000/0000000003");
                AppOpenAd.load(
                        app /* Context */,
                        "ca-app-pub-0000000000000000/0000000003",
                        AdMob.new_ad_request(app),
                        new AppOpenAd.AppOpenAdLoadCallback() {
                                @Override public void onAdLoaded(@NonNull final AppOpenAd ad) {
                                        Log.i(TAG, ID + " -> onAdLoaded()");
                                        DkAppOpen.this.ad = ad;
                                }
                                @Override public void onAdFailedToLoad(@NonNull final LoadAdError e) {
                                        DkAppOpen.this.err = e;
                                        Log.e(TAG, ID + " -> onAdFailedToLoad() -> " + e);
                                }
                        });
                return true;
        }

        @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
        public boolean isLoaded() {
                return ad != null;
        }

        @SuppressWarnings({"RedundantIfStatement", "SpellCheckingInspection", "BooleanMethodIsAlwaysInverted"})
        public boolean show() {
                final AppOpenAd ad = this.ad;
                // When no ad is loaded yet, this foreground only triggers a load, and the ad can
                // appear on a later ON_START.
                if(ad == null) { load(); return false; }
                final Activity front_activity = this.front_activity;
                // With no tracked activity, or an ad already on screen, it returns without
                // touching the loaded ad, which stays available for the next call.
                if(front_activity == null || IS_SHOWING.get()) return false;
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {

                                @Override public void onAdShowedFullScreenContent() {
                                        Log.i(TAG, ID + " -> onAdShowedFullScreenContent()");
                                        IS_SHOWING.set(true);
                                }

                                @Override public void onAdDismissedFullScreenContent() {
                                        Log.i(TAG, ID + " -> onAdDismissedFullScreenContent()");
                                        // The used ad is dropped first so isLoaded returns false
                                        // and load() requests a new ad instead of returning early.
                                        DkAppOpen.this.ad = null;
                                        IS_SHOWING.set(false);
                                        load();
                                }

                                @Override public void onAdFailedToShowFullScreenContent(@NonNull final AdError e) {
                                        Log.e(TAG, ID + " -> onAdFailedToShowFullScreenContent() -> " + e);
                                        // IS_SHOWING is left alone here because only
                                        // onAdShowedFullScreenContent ever sets it.
                                        DkAppOpen.this.ad = null;
                                        load();
                                }
		});
                ad.show(front_activity);
                return true;
        }

        @Override public void onActivityCreated(final Activity a, final Bundle bundle) {
        }

        @Override public void onActivityStarted(final Activity a) {
                // Both the started and resumed callbacks overwrite the reference, so it holds
                // whichever activity most recently came forward.
                front_activity = a;
        }

        @Override public void onActivityResumed(final Activity a) {
                front_activity = a;
        }

        @Override public void onActivityPaused(final Activity a) {
        }

        @Override public void onActivityStopped(final Activity a) {
        }

        @Override public void onActivitySaveInstanceState(final Activity a, final Bundle bundle) {
        }

        @Override public void onActivityDestroyed(final Activity a) {
                // Destroying any activity clears the reference, so show returns false until
                // another activity starts or resumes.
                front_activity = null;
        }
}
