/*
 * Wraps one of two Uploader static calls as a SynchronizationGuard critical section, so the call
 * runs when the guard executes it. The uploader and transport context are fixed at construction
 * and passed on unchanged; kind 0 selects one call and any other value the other, with the result
 * returned as is.
 */
package unnamed;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public final class UploadCriticalSection implements SynchronizationGuard.CriticalSection {
    public final int kind;
    public final Uploader uploader;
    public final TransportContext context;

    public UploadCriticalSection(Uploader uploader, TransportContext transportContext, int i) {
        this.kind = i;
        this.uploader = uploader;
        this.context = transportContext;
    }

    @Override
    public final Object execute() {
        int i = this.kind;
        TransportContext transportContext = this.context;
        Uploader uploader = this.uploader;
        switch (i) {
            case 0:
                return Uploader.d(uploader, transportContext);
            default:
                return Uploader.a(uploader, transportContext);
        }
    }
}
