/*
 * Redeems a coupon code in a non-cancellable dialog while a Job thread spends it through Ass.
 * show_as_dialog puts the code in the arguments, onActivityCreated starts the Job, and the UI
 * timer calls checkJob, which shows a failure as a toast and closes the dialog. On success the Job
 * itself marks the account pro and restarts the main activity task. The Cancel button, through
 * handleFad7Msg, and onCancel both interrupt the job and drop it.
 */
package app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.R;
import app.activities.MainActivity;
import app.utils.AppSettings;

import d.ass.Ass;
import d.ass.Response;
import d.fad7.ActivityWithFragments;
import d.fad7.Fad7;
import d.fad7.Fad7Handler;
import d.res.DickToast;
import d.res.UiTimer;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;

public final class FragmentCouponCodeVerifier extends Fad7 implements BaseFragment, Fad7Handler {
  private static final String ID = "FragmentCouponCodeVerifier";
  private static final String EXTRA_CODE = "FragmentCouponCodeVerifier.EXTRA_CODE";
  
  /**
   * Holds the one running Job; set to null on cancel, after which checkJob stops looking for its
   * error.
   */
  private final AtomicReference<Job> job = new AtomicReference<>(null);
  private final UiTimer ui_timer = UiTimer.loop(this::checkJob);
  
  private void cancel_job() {
    // getAndSet makes only the first of the two cancel paths interrupt the thread; later calls
    // find null.
    final Job job = this.job.getAndSet(null);
    if (job != null) {
      job.interrupt();
    }
  }
  
  private void checkJob() {
    final Job job = this.job.get();
    // A job with no error, whether still running or finished well, leaves the dialog as it is.
    final Throwable err = (job == null)
        ? null
        : Job.getFatalError(job)
    ;
    if (err != null) {
      ui_timer.cancel();
      final String msg = err.getLocalizedMessage();
      DickToast.toast(getContext(), TextUtils.isEmpty(msg) ? err.toString() : msg);
      dismiss();
    }
  }
  
  @Override
  public String fad7HandlerId() {
    return ID;
  }
  
  @Override
  public void handleFad7Msg(final Fad7 fragment, final String taskId, Message msg) {
    switch (msg.what) {
      // The Cancel button
      case -1: {
        cancel_job();
      } break;
    }
  }
  
  @Override
  public void onActivityCreated(Bundle saved_instance_state) {
    super.onActivityCreated(saved_instance_state);
    final Context context = getContext();
    final Bundle args = getArguments();
    final Job job = new Job(context, args.getString(EXTRA_CODE));
    // The Job starts only if the slot was empty; if another Job is already stored, the loop ends
    // without starting this one. It retries only when the slot was emptied between the failed swap
    // and the check.
    do {
      if (this.job.compareAndSet(null, job)) {
        job.start();
        return;
      }
    } while (this.job.get() == null);
  }
  
  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    Log.i("APKS#201/7.4.4", "FragmentCouponCodeVerifier::onCancel()");
    cancel_job();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (getShowsDialog() && !isUsedForAlertDialog(inflater)) return null;
    return inflater.inflate(R.layout.fragment__coupon_code_verifier, container, false);
  }
  
  @Override
  public void onDestroy() {
    ui_timer.cancel();
    super.onDestroy();
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }
  
  public static void show_as_dialog(final FragmentManager fm, final String code) {
    final FragmentCouponCodeVerifier f = new FragmentCouponCodeVerifier();
    f.getArguments().putString(EXTRA_CODE, code);
    // The fragment registers itself as handler so a click on its own Cancel button reaches
    // handleFad7Msg.
    f
        .addFad7Handlers(f)
        .setCancellable(false)
        .setNegativeButton(android.R.string.cancel)
        .show(fm);
  }
  
  public static final class Job extends Thread {
    private final Context context;
    private final String code;
    private Throwable fatal_err;
    
    public static Throwable getFatalError(final Job job) {
      return job.fatal_err();
    }
    
    private Job(final Context context,
                final String code) {
      this.context = context;
      this.code = code;
    }
    
    private Throwable fatal_err() {
      return this.fatal_err;
    }
    
    @Override
    public void run() {
      // Every outcome except a true OK response is thrown inside the try, so all failures,
      // including those from the blocking call, end up in fatal_err for checkJob to show.
      try {
        final Response response = BuildersKt.runBlocking(
            EmptyCoroutineContext.INSTANCE,
            (coroutineScope, continuation) -> {
              return Ass.INSTANCE.spend_promo_code(
                  Ass.INSTANCE.parse_promo_code_str(code),
                  continuation
              );
            }
        );
        // OK with a true result sets the pro flag and then restarts MainActivity's task; OK with
        // false means the code was invalid; ERR carries the message text from the response.
        switch (response.code) {
          case OK: {
            if (response.data.getAs_bool()) {
              AppSettings.setProAccount(context, true);
              new ActivityWithFragments.IntentBuilder(
                  context,
                  MainActivity.class
              ).makeRestartTask().start();
            } else {
              throw new RuntimeException(context.getString(R.string.msg__invalid_code));
            }
          } break;
          case ERR: {
            throw new RuntimeException(response.data.getAs_str());
          }
          default: {
            throw new RuntimeException(context.getString(R.string.msg__unknown_error_try_again));
          }
        }
      } catch (final Throwable e) {
        Log.e("APKS#201/7.4.4", e.getMessage(), e);
        this.fatal_err = e;
      }
    }
  }
}
