package d.wls;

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

import unnamed.JobHelpers;

public final class JobDispatcherService extends JobService {

    //************************************************************************//
    // actions & extras
    //************************************************************************//

    public static final String ACTION_DISPATCH_JOB = "c87d1ef1-b67100c9-06155553-6a10e22e.JobDispatcherService.DISPATCH_JOB";

    public static final String EXTRA_PENDING_INTENT = "c87d1ef1-b67100c9-06155553-6a10e22e.JobDispatcherService.PENDING_INTENT";

    //************************************************************************//
    //**                          CLASS BODY                                 **//
    //************************************************************************//

    private static final String ID = "c87d1ef1-b67100c9-06155553-6a10e22e.JobDispatcherService";

    public static final int JOB_ID = 38254664;

    /**
     * Sends the given pending intent. If API Level is >= 26, the intent is enqueued into a JobScheduler
     * to be dispatched at the next available time.
     * @param context Application context to use.
     * @param pintent Pending intent to dispatch.
     * @return On Android SDK >= 26: the JobScheduler enqueue result (0 if failed).
     *         On Android SDK < 26: 1 (on success) or 0 (if failed).
     */
    public static int dispatchJob(Context context, PendingIntent pintent) {
        if (Build.VERSION.SDK_INT >= 26) {
            final JobInfo jinfo = newJobInfoBuilder(context).setOverrideDeadline(0)
                                                            .build();
            return JobDispatcherService.enqueueJob(context, pintent, jinfo);
        }
        else {
            try {
                pintent.send();
                return 1;
            }
            catch (PendingIntent.CanceledException e) {
                Log.e(Wls.TAG, ID + ": pending intent was cancelled: " + pintent);
            }

            return 0;
        }
    }

    /**
     * Enqueues the given pending intent as a new JobScheduler job.
     * @param context Application context to use.
     * @param pintent Pending intent to dispatch.
     * @param jinfo Info object that descibes the new JobScheduler job.
     * @return If API Level is >= 26 the JobScheduler enqueue result, otherwise 0.
     */
    public static int enqueueJob(final Context context, final PendingIntent pintent, final JobInfo jinfo) {
        if (Build.VERSION.SDK_INT < 26) {
            return 0;
        }

        final JobScheduler jscheduler = context.getSystemService(JobScheduler.class);
        JobHelpers.reset();
        final int scheduleResult = jscheduler.enqueue(jinfo, JobHelpers.jobWorkItem(new Intent(JobDispatcherService.ACTION_DISPATCH_JOB)
                                                                                            .putExtra(JobDispatcherService.EXTRA_PENDING_INTENT, pintent)));
        if (scheduleResult != JobScheduler.RESULT_FAILURE) {
            return scheduleResult;
        }

        Log.e(Wls.TAG, ID + "#enqueueJob() failed for: " + pintent);
        return scheduleResult;
    }

    public static JobInfo.Builder newJobInfoBuilder(final Context ctx) {
        return new JobInfo.Builder(JOB_ID, new ComponentName(ctx, JobDispatcherService.class));
    }

    //************************************************************************//

    public final class JobRunner extends AsyncTask<Void, Void, Void> {

        /**
         * The parameters that are passed to the surrounding JobService.
         */
        private final JobParameters jobParams;

        public JobRunner(final JobParameters jparams) {
            this.jobParams = jparams;
        }

        @Override
        public Void doInBackground(Void... noParams)
        {
            JobWorkItem workItem;
            while (!isCancelled() && ((workItem = jobParams.dequeueWork()) != null)) {
                final Intent workIntent = workItem.getIntent();
                final String workIntentAction = (workIntent != null) ? workIntent.getAction()
                                                                     : null;
                if ((workIntentAction != null) &&
                    workIntentAction.equals(ACTION_DISPATCH_JOB)) {
                    // dispatch job ...

                    final PendingIntent pintent = (PendingIntent)workIntent.getParcelableExtra(EXTRA_PENDING_INTENT);
                    if (pintent != null) {
                        try {
                            pintent.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                            Log.e(Wls.TAG, ID + ": pending intent was cancelled: " + pintent);
                        }
                    }
                }

                jobParams.completeWork(workItem);
            } // while

            return null;
        }

    } // JobRunner

    //--------------------------------------------------------------------//
    // member variables
    //--------------------------------------------------------------------//

    private JobRunner jobRunner;

    //--------------------------------------------------------------------//
    // implementation of abstract base methods
    //--------------------------------------------------------------------//

    @Override
    public boolean onStartJob(final JobParameters jparams) {
        final int jobId = jparams.getJobId();
        if (jobId != JOB_ID) {
            Log.e(Wls.TAG, ID + ": Job ID not supported: " + jobId);
            return false;
        }

        this.jobRunner = new JobRunner(jparams);
        this.jobRunner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters jparams) {
        this.jobRunner.cancel(true);
        return true;
    }

} // JobDispatcherService
