/*
 * Packs fifteen deferred actions into one Runnable class, so a caller can post work for an object
 * by pairing it with a kind number. run casts the stored target to the type that kind expects and
 * makes one call on it. The cast happens only when the runnable runs, so a target of the wrong
 * type throws ClassCastException then, not at construction. Kinds 0 to 13 match explicitly and
 * every other value takes the WorkInitializer case.
 */
package unnamed;

import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.activity.ComponentDialog;
import androidx.activity.FullyDrawnReporter;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.activities.V2026;
import app.fragments.AppBundleKeyExporter;
import app.fragments.FragmentCouponCodeVerifier;
import app.fragments.FragmentKeySenderImport;
import app.fragments.FragmentOfInstallerOfSplitApks;
import app.fragments.FragmentOfVerifying;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.material.snackbar.Snackbar;

import d.fad7.fragments.InputDialog;
import d.res.Views;

public final class DispatchRunnable implements Runnable {
    /**
     * Fixed for the life of the instance, so a given instance performs the same call each time it
     * runs.
     */
    public final int kind;
    /**
     * Receiver of the action, held until the runnable is dropped. Depending on kind, it is a
     * fragment, activity, dialog, fragment manager, view, snackbar or other object.
     */
    public final Object target;

    public DispatchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                AppBundleKeyExporter.checkJobState((AppBundleKeyExporter) target);
                return;

            case 1:
                ((ComponentActivity) target).invalidateMenu();
                return;

            case 2:
                ComponentDialog.a((ComponentDialog) target);
                return;

            case 3:
                Fragment.a((Fragment) target);
                return;

            case 4:
                FragmentCouponCodeVerifier.checkJobError((FragmentCouponCodeVerifier) target);
                return;

            case 5:
                FragmentKeySenderImport.pollMessages((FragmentKeySenderImport) target);
                return;

            case 6:
                FragmentManager.c((FragmentManager) target);
                return;

            case 7:
                FragmentOfInstallerOfSplitApks.checkJobState((FragmentOfInstallerOfSplitApks) target);
                return;

            case 8:
                // The target here is the dialog itself, which is passed to a static helper on the
                // fragment class.
                FragmentOfVerifying.dismiss_dialog((AlertDialog) target);
                return;

            case 9:
                FullyDrawnReporter.a((FullyDrawnReporter) target);
                return;

            case 10:
                InputDialog.showSoftInputOnFocus((InputDialog) target);
                return;

            case 11:
                ProcessLifecycleOwner.a((ProcessLifecycleOwner) target);
                return;

            case 12:
                // The target is a Snackbar instance, handed to a static method of the activity
                // class.
                V2026.showSnackbar((Snackbar) target);
                return;

            case 13:
                Views.update((View) target);
                return;

            // Any kind above 13 or below 0 reaches this case and must carry a WorkInitializer.
            default:
                WorkInitializer.b((WorkInitializer) target);
        }
    }
}
