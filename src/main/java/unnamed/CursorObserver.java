/*
 * Routes a lifecycle Observer's cursor change to a fragment's static onCursorChanged handler,
 * chosen by the kind code fixed at construction. The stored fragment must be of the class that
 * kind selects, or the cast throws ClassCastException.
 */
package unnamed;

import android.database.Cursor;

import androidx.lifecycle.Observer;

import app.fragments.FailedJobsFragment;
import app.fragments.KeyStoreDetailsFragment;
import app.fragments.KeystoreFilesFragment;
import app.fragments.MainFragment;
import app.fragments.VerifyingFilesFragment;

import d.fad7.Fad7;
import d.fad7.fragments.CppnFragment;

public final class CursorObserver implements Observer {
    /**
     * Codes 0 to 4 select fixed fragment classes; any other value, negatives included, falls to
     * the verifying-files handler.
     */
    public final int kind;
    public final Fad7 fragment;

    public CursorObserver(Fad7 fragment, int i) {
        this.kind = i;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object object) {
        int i = this.kind;
        Fad7 fragment = this.fragment;
        switch (i) {
            case 0:
                // Each branch passes the new cursor on unchanged, null included, since casting
                // null succeeds.
                CppnFragment.onCursorChanged((CppnFragment) fragment, (Cursor) object);
                return;
            case 1:
                FailedJobsFragment.onCursorChanged((FailedJobsFragment) fragment, (Cursor) object);
                return;
            case 2:
                KeyStoreDetailsFragment.onCursorChanged((KeyStoreDetailsFragment) fragment, (Cursor) object);
                return;
            case 3:
                KeystoreFilesFragment.onCursorChanged((KeystoreFilesFragment) fragment, (Cursor) object);
                return;
            case 4:
                MainFragment.onCursorChanged((MainFragment) fragment, (Cursor) object);
                return;
            default:
                VerifyingFilesFragment.onCursorChanged((VerifyingFilesFragment) fragment, (Cursor) object);
                return;
        }
    }
}
