/*
 * Delivers PendingIntents through JobScheduler on API 26 and later, and sends them directly on
 * older versions. dispatch enqueues a JobWorkItem that carries the PendingIntent, under a fixed
 * job ID and a zero override deadline. The system then calls onStartJob, which starts a
 * DispatchTask on the thread pool. That task dequeues, sends and completes work items until the
 * queue is empty or the task is cancelled. The dispatchTask field links onStartJob to onStopJob,
 * which cancels it.
 */
package bratania.android.wls;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

public final class JobDispatcherService extends JobService {

    private static final String TAG = "WLS::AA65E7A2::12.16.0";

    private static final String CLASS_NAME = "4c470c59-48c7-4d3b-b9a5-726baad3e29e.JobDispatcherService";

    private static final String DISPATCH_JOB = CLASS_NAME + ".DISPATCH_JOB";
    private static final String PENDING_INTENT = CLASS_NAME + ".PENDING_INTENT";

    /**
     * Set by each accepted onStartJob and cancelled by onStopJob.
     */
    private DispatchTask dispatchTask;

    /**
     * Returns a JobScheduler result code. On API 26 and later, a zero override deadline lets the
     * job run as soon as possible with no other constraints.
     */
    public static int dispatch(final Context context, PendingIntent pendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return enqueueJob2
                    (
                            context,
                            pendingIntent,
                            createJobInfoBuilder(context)
                                    .setOverrideDeadline(0)
                                    .build()
                    );
        }

        // Before API 26, the intent is sent at once: success returns RESULT_SUCCESS and
        // cancellation returns RESULT_FAILURE.
        try {
            pendingIntent.send();
            return JobScheduler.RESULT_SUCCESS;
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, CLASS_NAME + ": pending intent was cancelled: " + pendingIntent);

            return JobScheduler.RESULT_FAILURE;
        }
    }// dispatch()

    /**
     * @return scheduling result. See {@link JobScheduler#RESULT_SUCCESS}.
     */
    public static int enqueueJob2(
            Context context,
            PendingIntent pendingIntent,
            JobInfo jobInfo) {
        // Refuses to enqueue before API 26, where JobWorkItem is not available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return JobScheduler.RESULT_FAILURE;

        // enqueue adds the work item to the job with this ID, so repeated dispatches build up a
        // queue for a single job rather than creating separate jobs.
        int result = context.getSystemService(JobScheduler.class).
                enqueue(
                        jobInfo,
                        new JobWorkItem(
                                new Intent(DISPATCH_JOB).putExtra(PENDING_INTENT, pendingIntent)
                        )
                );

        // Only failure is logged; every result is returned to the caller unchanged.
        switch (result) {
            case JobScheduler.RESULT_FAILURE:
                Log.e(TAG, CLASS_NAME + "#enqueueJob() failed for: " + pendingIntent);
                break;
            case JobScheduler.RESULT_SUCCESS:
                break;

            default:
                break;
        }

        return result;
    }// enqueueJob2()

    private final class DispatchTask extends AsyncTask<Void, Void, Void> {

        private final JobParameters jobParameters;

        public DispatchTask(JobParameters jobParameters) {
            this.jobParameters = jobParameters;
        }// constructor

        @Override
        protected Void doInBackground(Void... params) {
            // dequeueWork returns null once the queue is empty, which ends the loop, as does
            // cancellation from onStopJob.
            for (; ; ) {
                if (isCancelled())
                    break;

                JobWorkItem work_item = jobParameters.dequeueWork();
                if (work_item == null)
                    break;

                Intent work_intent = work_item.getIntent();
                String action = work_intent != null ? work_intent.getAction() : null;
                // Items with a null or unknown action are skipped but still completed below, so
                // they do not stay queued.
                if (action != null) switch (action) {
                    case DISPATCH_JOB:
                        PendingIntent pending_intent = work_intent.getParcelableExtra(PENDING_INTENT);
                        if (pending_intent != null)
                            try {
                                pending_intent.send();
                            } catch (PendingIntent.CanceledException e) {
                                Log.e(TAG, CLASS_NAME + ": pending intent was cancelled: " + pending_intent);
                            }// catch
                        break;
                }// switch

                // Every dequeued item has to be completed; when none remain, the job can finish.
                jobParameters.completeWork(work_item);
            }// for

            return null;
        }// doInBackground()
    }// DispatchTask


    /**
     * Both this builder and onStartJob use the literal 38254664, so changing one without the other
     * causes every job to be rejected.
     */
    public static JobInfo.Builder createJobInfoBuilder(Context context) {
        return new JobInfo.Builder(38254664, new ComponentName(context, JobDispatcherService.class));
    }// createJobInfoBuilder()

    @Override
    public boolean onStartJob(JobParameters params) {
        if (params.getJobId() != 38254664) {
            Log.e(TAG, CLASS_NAME + ": Job ID not supported: " + params.getJobId());

            // Returning false tells the system no work is running for this job.
            return false;
        }

        dispatchTask = new DispatchTask(params);
        dispatchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Returning true keeps the job alive while DispatchTask drains the queue on another
        // thread.
        return true;
    }// onStartJob()

    @Override
    public boolean onStopJob(JobParameters params) {
        dispatchTask.cancel(true);
        // Returning true asks the system to reschedule, so work items still queued or not yet
        // completed can be delivered again.
        return true;
    }// onStopJob()
}
