/*
 * Dialog click listener with no state that forwards the dialog and the clicked button index to
 * MainActivity.ignoreDialogClick.
 */
package unnamed;

import android.content.DialogInterface;

import app.activities.MainActivity;

public final class MainDialogClickHandler implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick( DialogInterface dialog, int which )
    {
        MainActivity.ignoreDialogClick( dialog, which );
    }
}
