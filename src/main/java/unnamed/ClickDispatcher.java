/*
 * Routes a View click to one of eleven fragment or dialog handlers through a single
 * View.OnClickListener class. The constructor stores the receiver and a type index, and onClick
 * casts the receiver to the class that index stands for and passes it with the clicked view.
 * Nothing is kept between clicks, so one instance can serve any number of views.
 */
package unnamed;

import android.view.View;

import app.fragments.FragmentAboutJrSpy;
import app.fragments.FragmentKeySenderImport;
import app.fragments.FragmentOfApps;
import app.fragments.FragmentOfSigningSettings;
import app.fragments.FragmentOfVerifying;
import app.fragments.KeystoreFilesFragment;
import app.fragments.MainFragment;
import app.fragments.SigningFilesFragment;
import app.fragments.VerifyingFilesFragment;

import d.fad7.fragments.InputDialog;
import d.res.UI;

public final class ClickDispatcher implements View.OnClickListener
{
    // Selects which click handler the view click is forwarded to.
    public final int type;
    /**
     * The receiver's class must match the type; for example, type 5 expects an InputDialog. It is
     * held as Object so one field serves all branches.
     */
    public final Object target;

    public ClickDispatcher(final Object target, final int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onClick(final View view) {
        // Indexes 0 to 9 are matched; 10 and any other value reach the default, so the target must
        // be a VerifyingFilesFragment there or the cast throws.
        switch (this.type) {
            case 0: {
                FragmentAboutJrSpy.onOpenStoreClicked((FragmentAboutJrSpy)this.target, view);
                return;
            }
            case 1: {
                FragmentKeySenderImport.handleConnectClick((FragmentKeySenderImport)this.target, view);
                return;
            }
            case 2: {
                FragmentOfApps.startPickMissingApp((FragmentOfApps)this.target, view);
                return;
            }
            case 3: {
                FragmentOfSigningSettings.handleViewClick((FragmentOfSigningSettings)this.target, view);
                return;
            }
            case 4: {
                FragmentOfVerifying.on_view_click((FragmentOfVerifying)this.target, view);
                return;
            }
            case 5: {
                InputDialog.handleButtonClick((InputDialog)this.target, view);
                return;
            }
            case 6: {
                KeystoreFilesFragment.onMakeNewKeystoreClick((KeystoreFilesFragment)this.target, view);
                return;
            }
            case 7: {
                MainFragment.handleFailedJobsClick((MainFragment)this.target, view);
                return;
            }
            case 8: {
                SigningFilesFragment.handleViewClick((SigningFilesFragment)this.target, view);
                return;
            }
            case 9: {
                ((UI.Companion)null).invokeClickListener((View.OnClickListener)this.target, view);
                return;
            }
            default: {
                VerifyingFilesFragment.handleCommandClick((VerifyingFilesFragment)this.target, view);
                return;
            }
        }
    }
}
