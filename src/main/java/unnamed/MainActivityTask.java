/*
 * Runnable bound to one MainActivity. When run it calls collectAndSendLogs for kind 0, or
 * invalidateOptionsMenuFrom for any other kind, passing that activity.
 */
package unnamed;

import app.activities.MainActivity;

public final class MainActivityTask implements Runnable
{
    public final int kind;
    public final MainActivity activity;

    public MainActivityTask( MainActivity activity, int kind )
    {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        switch ( kind )
        {
            case 0:
                MainActivity.collectAndSendLogs( activity );
                break;
            default:
                MainActivity.invalidateOptionsMenuFrom( activity );
                break;
        }
    }
}
