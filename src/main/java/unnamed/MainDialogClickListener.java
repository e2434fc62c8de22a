/*
 * Dialog click listener bound to one MainActivity. On each click it passes the activity, the
 * dialog and the button index to the handler chosen by kind, so one class can back three different
 * dialog buttons.
 */
package unnamed;

import android.content.DialogInterface;

import app.activities.MainActivity;
import app.activities.V2026;

public final class MainDialogClickListener implements DialogInterface.OnClickListener
{
    public final int kind;
    public final MainActivity activity;

    public MainDialogClickListener( MainActivity activity, int kind )
    {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick( DialogInterface dialog, int which )
    {
        // Kind 1 goes to V2026.openPlayStore; kind 2, and every value other than 0 or 1, goes to
        // V2026.openWebsite.
        switch ( kind )
        {
            case 0:
                MainActivity.onHideWarningConfirmed( activity, dialog, which );
                break;
            case 1:
                V2026.openPlayStore( activity, dialog, which );
                break;
            default:
                V2026.openWebsite( activity, dialog, which );
                break;
        }
    }
}
