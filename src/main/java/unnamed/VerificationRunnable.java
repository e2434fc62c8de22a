/*
 * Carries everything one verification needs into a Runnable so it can be handed to an executor or
 * thread. run() passes all seven captured values, in constructor order, to
 * FragmentOfVerifying.verify_in_background.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.fragments.FragmentOfVerifying;
import app.verification.Verification;

public final class VerificationRunnable implements Runnable
{
    public final FragmentOfVerifying fragment;
    public final Activity activity;
    public final Uri uri;
    public final AlertDialog dialog;
    /**
     * Both strings are passed on in the order given; since both are String, the compiler would not
     * catch a swap at the call site.
     */
    public final String firstString;
    public final String secondString;
    public final Verification.Source source;

    /**
     * The activity arrives as a FragmentActivity but is stored as a plain Activity.
     */
    public VerificationRunnable(final FragmentOfVerifying fragment, final FragmentActivity activity, final Uri uri, final AlertDialog dialog, final String firstString, final String secondString, final Verification.Source source) {
    	this.fragment = fragment;
    	this.activity = activity;
    	this.uri = uri;
    	this.dialog = dialog;
    	this.firstString = firstString;
    	this.secondString = secondString;
    	this.source = source;
    }

    @Override
    public final void run() {
        FragmentOfVerifying.verify_in_background(this.fragment, this.activity, this.uri, this.dialog, this.firstString, this.secondString, this.source);
    }
}
