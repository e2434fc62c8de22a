/*
 * Runnable with no state whose run only calls the static AlarmManagerSchedulerBroadcastReceiver.a
 * with no arguments.
 */
package unnamed;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

public final class AlarmReceiverTask implements Runnable
{
    @Override
    public final void run()
    {
        AlarmManagerSchedulerBroadcastReceiver.a();
    }
}
