/*
 * Holds a target, a long and a second object, filled by one of two constructors. One takes a
 * CacheOfNativeAds, a long and a Runnable for the native-ad callback; the other takes an Uploader,
 * a TransportContext and a long for the critical section. Each callback casts the fields to the
 * classes of one constructor, so an instance works only in the role that matches the constructor
 * used.
 */
package unnamed;

import app.ads.CacheOfNativeAds;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.ads.nativead.NativeAd;

public final class NativeAdLoadTask implements SynchronizationGuard.CriticalSection, NativeAd.OnNativeAdLoadedListener
{
    public final Object target;
    public final long value;
    public final Object argument;

    public NativeAdLoadTask(final CacheOfNativeAds target, final long value, final Runnable argument) {
        this.target = target;
        this.value = value;
        this.argument = argument;
    }

    /**
     * The parameter order differs from the other constructor: here the context comes before the
     * long.
     */
    public NativeAdLoadTask(final Uploader target, final TransportContext transportContext, final long value) {
        this.target = target;
        this.argument = transportContext;
        this.value = value;
    }

    @Override
    public Object execute() {
        return Uploader.g((Uploader)this.target, (TransportContext)this.argument, this.value);
    }

    @Override
    public void onNativeAdLoaded(final NativeAd nativeAd) {
        CacheOfNativeAds.cacheAdAndRun((CacheOfNativeAds)this.target, this.value, (Runnable)this.argument, nativeAd);
    }
}
