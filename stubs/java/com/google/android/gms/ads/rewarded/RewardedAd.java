// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads); the real SDK is not served here.
// Written from this project's callers, with only the members they call.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public final class RewardedAd extends FullScreenAd {

    private RewardedAd() {
    }

    public static void load(final Context context, final String ad_unit_id, final AdRequest request, final RewardedAdLoadCallback callback) {
        answer_load(new RewardedAd(), callback);
    }

    /** The reward is reported while the ad is shown, before it is dismissed. */
    public void show(final Activity activity, final OnUserEarnedRewardListener listener) {
        present(() -> listener.onUserEarnedReward(new RewardItem("reward", 1)));
    }
}
