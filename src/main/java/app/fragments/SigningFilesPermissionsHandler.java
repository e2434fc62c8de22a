/*
 * Asks for external storage read access on behalf of a click in the signing files list. Once
 * access is granted, it clicks the stored view again, so the original click handler runs a second
 * time with the permission in place.
 */
package app.fragments;

import android.Manifest;
import android.view.View;

import d.fad7.ActivityWithFragments;

class SigningFilesPermissionsHandler implements ActivityWithFragments.PermissionsHandler
{
    final SigningFilesFragment.SigningFilesAdapter.ViewClickListener outer;
    final View view;

    public SigningFilesPermissionsHandler(SigningFilesFragment.SigningFilesAdapter.ViewClickListener outer, View view)
    {
        this.outer = outer;
        this.view = view;
    }

    @Override
    public String[] getPermissions()
    {
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    @Override
    public void onPermissionsApproved()
    {
        // Repeat the click now that the files can be read
        view.performClick();
    }

    /**
     * Returning false keeps the activity open when the user refuses the permission.
     */
    @Override
    public boolean shouldFinishWhenRequestingPermissionsNotApproved()
    {
        return false;
    }

    /**
     * No details or denial text is supplied here for either prompt.
     */
    @Override
    public CharSequence getPermissionsDetailsMessage()
    {
        return null;
    }

    @Override
    public CharSequence getUserDenialExplainingMessage()
    {
        return null;
    }
}
