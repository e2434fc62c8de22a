/*
 * Collects five callback roles on one class, all reading a single captured target. execute runs a
 * datatransport step as a synchronization-guard critical section, and onNavigationItemSelected
 * routes bottom navigation to a fragment. onClose, onCommitContent and onNativeAdLoaded each
 * forward to one fixed handler. Only execute and onNavigationItemSelected look at type, so the
 * target's class must match the interface the instance is registered for and, for those two
 * methods, the type as well.
 */
package unnamed;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import app.fragments.AdFragment;
import app.fragments.FragmentKeySender;
import app.fragments.FragmentOfApps;
import app.fragments.MainFragment;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class MultiListener implements BottomNavigationView.OnNavigationItemSelectedListener, SearchView.OnCloseListener, InputConnectionCompat.OnCommitContentListener, SynchronizationGuard.CriticalSection, NativeAd.OnNativeAdLoadedListener
{
    // Selects which handler the callback is forwarded to.
    public final int type;
    public final Object target;

    public MultiListener(final Object target, final int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public Object execute() {
        // Types 5, 6 and 7 call the event store clean-up, the client-metrics load and the Uploader
        // routine; every other type runs the WorkInitializer routine. The result is returned to
        // the guard.
        switch (this.type) {
            default: {
                return WorkInitializer.a((WorkInitializer)this.target);
            }
            case 7: {
                return Uploader.c((Uploader)this.target);
            }
            case 6: {
                return ((ClientHealthMetricsStore)this.target).loadClientMetrics();
            }
            case 5: {
                return ((EventStore)this.target).cleanUp();
            }
        }
    }

    @Override
    public boolean onClose() {
        return FragmentOfApps.onSearchClosed((FragmentOfApps)this.target);
    }

    @Override
    public boolean onCommitContent(final InputContentInfoCompat inputContentInfoCompat, final int n, final Bundle bundle) {
        // Here the target must be the View the input connection belongs to; the flags and options
        // bundle are passed through unchanged.
        return InputConnectionCompat.a((View)this.target, inputContentInfoCompat, n, bundle);
    }

    @Override
    public void onNativeAdLoaded(final NativeAd nativeAd) {
        // The target is read as the NativeAdView that the loaded ad is filled into.
        AdFragment.fillAd((NativeAdView)this.target, nativeAd);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        // Type 1 goes to FragmentKeySender; any other type goes to MainFragment.
        switch (this.type) {
            default: {
                return MainFragment.handleNavigationItem((MainFragment)this.target, menuItem);
            }
            case 1: {
                return FragmentKeySender.handleNavigationItem((FragmentKeySender)this.target, menuItem);
            }
        }
    }
}
