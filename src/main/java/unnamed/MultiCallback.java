/*
 * Implements four unrelated callback interfaces on one class, each reading the same two captured
 * objects in its own way. attachCompleter links a Deferred to a future completer, execute runs an
 * Uploader step as a synchronization-guard critical section, and the consent and reward callbacks
 * forward to AdConsent and BaseAdsActivity. Only execute looks at type, and an instance works only
 * for the interface whose casts match what it was built with.
 */
package unnamed;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.privacysandbox.ads.adservices.java.internal.CoroutineAdapterKt;

import app.activities.BaseAdsActivity;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.ump.ConsentInformation;

import d.ads.AdConsent;

import java.util.HashMap;

import kotlinx.coroutines.Deferred;

public final class MultiCallback implements CallbackToFutureAdapter.Resolver, SynchronizationGuard.CriticalSection, ConsentInformation.OnConsentInfoUpdateSuccessListener, OnUserEarnedRewardListener
{
    // Selects which critical section execute() runs.
    public final int type;
    public final Object target;
    public final Object argument;

    public MultiCallback(final Object target, final Object argument, final int type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public Object attachCompleter(final CallbackToFutureAdapter.Completer completer) {
        // The target is read as the Deferred, and the argument is passed on unchanged beside the
        // completer.
        return CoroutineAdapterKt.a((Deferred)this.target, this.argument, completer);
    }

    @Override
    public Object execute() {
        Object result = null;
        // Only type 3 is matched explicitly and reads the argument as an Iterable; every other
        // type uses the default, which reads it as a HashMap.
        switch (this.type) {
            default: {
                result = Uploader.h((Uploader)this.target, (HashMap)this.argument);
                return result;
            }
            case 3: {
                result = Uploader.e((Uploader)this.target, (Iterable)this.argument);
                return result;
            }
        }
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        AdConsent.onConsentInfoUpdateSuccess2((AdConsent)this.target, (ConsentInformation)this.argument);
    }

    @Override
    public void onUserEarnedReward(final RewardItem rewardItem) {
        // Passes the RewardedAd captured at construction along with the reward item.
        BaseAdsActivity.forwardRewardEarned((BaseAdsActivity)this.target, (RewardedAd)this.argument, rewardItem);
    }
}
