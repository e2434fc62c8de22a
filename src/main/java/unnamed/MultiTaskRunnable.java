/*
 * Packs any of seventeen small jobs into a plain Runnable, so work from ad lists, fragments, the
 * clipboard, strict mode, location, fonts, job scheduling and coroutines can go through one
 * executor or handler type. The target and argument are captured at construction, and run() casts
 * both to the classes its type expects and passes them to one static routine. An instance does the
 * same job on every run and returns nothing. A wrong pairing of type and objects shows up only
 * when run() is called, as a ClassCastException.
 */
package unnamed;

import android.app.job.JobParameters;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;

import androidx.browser.trusted.TrustedWebActivityServiceConnectionPool;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.DefaultSpecialEffectsController;
import androidx.fragment.app.SpecialEffectsController;
import androidx.fragment.app.strictmode.FragmentStrictMode;
import androidx.fragment.app.strictmode.Violation;
import androidx.lifecycle.DispatchQueue;
import androidx.profileinstaller.ProfileInstallerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.NativeAdViewHolder;
import app.ads.RvAdapterWithAds;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.common.base.Supplier;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalListeners;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.Callables;

import app.arch.LiveDataCursor;
import d.fad7.fragments.InputDialog;
import d.wls.DickClipboard;

import java.util.concurrent.ExecutorService;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.android.HandlerContext;

public final class MultiTaskRunnable implements Runnable
{
    // Selects which task run() performs.
    public final int type;
    public final Object target;
    public final Object argument;

    public MultiTaskRunnable(final Object target, final Object argument, final int type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Types 0 to 15 each have their own case; any other value runs the trusted web activity
        // connection pool branch with the argument read as a Uri.
        switch (this.type) {
            case 15: {
                RvAdapterWithAds.runNotifyItemChanged((RvAdapterWithAds)this.target, (RecyclerView.ViewHolder)this.argument);
                break;
            }
            case 14: {
                // Types 15 and 14 share an RvAdapterWithAds target and differ only in whether the
                // argument is a plain ViewHolder or a NativeAdViewHolder.
                RvAdapterWithAds.runBindAdViewHolder((RvAdapterWithAds)this.target, (NativeAdViewHolder)this.argument);
                break;
            }
            case 13: {
                ResourcesCompat.FontCallback.a((ResourcesCompat.FontCallback)this.target, (Typeface)this.argument);
                break;
            }
            case 12: {
                RemovalListeners.a((RemovalListener)this.target, (RemovalNotification)this.argument);
                break;
            }
            case 11: {
                ProfileInstallerInitializer.a((ProfileInstallerInitializer)this.target, (Context)this.argument);
                break;
            }
            case 10: {
                LocationManagerCompat.a((Consumer)this.target, (Location)this.argument);
                break;
            }
            case 9: {
                // Type 9 passes the LiveDataCursor the ExecutorService captured with it.
                LiveDataCursor.dispatchNewQuery((LiveDataCursor)this.target, (ExecutorService)this.argument);
                break;
            }
            case 8: {
                JobInfoSchedulerService.a((JobInfoSchedulerService)this.target, (JobParameters)this.argument);
                break;
            }
            case 7: {
                InputDialog.hideSoftInput((InputDialog)this.target, (Context)this.argument);
                break;
            }
            case 6: {
                HandlerContext.a((CancellableContinuation)this.target, (HandlerContext)this.argument);
                break;
            }
            case 5: {
                // Types 5 and 4 both take a Violation, one with a String target and one with a
                // Policy, so only the type tells them apart.
                FragmentStrictMode.a((String)this.target, (Violation)this.argument);
                break;
            }
            case 4: {
                FragmentStrictMode.b((FragmentStrictMode.Policy)this.target, (Violation)this.argument);
                break;
            }
            case 3: {
                DispatchQueue.a((DispatchQueue)this.target, (Runnable)this.argument);
                break;
            }
            case 2: {
                // Type 2 uses the target as the Context and needs a ClipData argument.
                DickClipboard.setPrimaryClipData((Context)this.target, (ClipData)this.argument);
                break;
            }
            case 1: {
                DefaultSpecialEffectsController.c((DefaultSpecialEffectsController)this.target, (SpecialEffectsController.Operation)this.argument);
                break;
            }
            case 0: {
                // Type 0 is the only branch with a Guava Supplier as its target; the argument
                // Runnable is passed with it.
                Callables.a((Supplier)this.target, (Runnable)this.argument);
                break;
            }
            default: {
                TrustedWebActivityServiceConnectionPool.a((TrustedWebActivityServiceConnectionPool)this.target, (Uri)this.argument);
                break;
            }
        }
    }
}
