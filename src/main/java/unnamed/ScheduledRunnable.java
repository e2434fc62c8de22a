/*
 * Holds four arguments and a kind so that one of two four-argument calls can run later as a
 * Runnable. Kind 0 passes a provider package, context, string and follow-up Runnable to
 * AppIconProvider.loadIcon2. Any other kind passes a scheduler, transport context, schedule
 * callback and event to DefaultScheduler.b. What first to fourth mean depends on kind, and each is
 * cast only inside run, so a wrong type shows up there as ClassCastException.
 */
package unnamed;

import android.content.Context;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;

import d.apps.AppIconProvider;
import d.apps.providers.Apps;

public final class ScheduledRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public ScheduledRunnable(int kind, Object first, Object second, Object third, Object fourth) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object fourth = this.fourth;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0:
                AppIconProvider.loadIcon2((Apps.ProviderPackage) first, (Context) second, (String) third, (Runnable) fourth);
                return;

            default:
                DefaultScheduler.b((DefaultScheduler) first, (TransportContext) second, (TransportScheduleCallback) third, (EventInternal) fourth);

        }
    }
}
