/*
 * Routes an onContextAvailable callback to one of two static targets, picked by the kind fixed at
 * construction. The stored activity and the delivered context are passed through unchanged.
 */
package unnamed;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.fragment.app.FragmentActivity;

public final class ActivityContextListener implements OnContextAvailableListener
{
    public final int kind;
    public final ComponentActivity activity;

    public ActivityContextListener( ComponentActivity activity, int kind )
    {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onContextAvailable( Context context )
    {
        // Kind 0 goes to ComponentActivity.a. Every other value casts the activity to
        // FragmentActivity, so for those kinds the activity must be one, or ClassCastException is
        // thrown.
        switch ( kind )
        {
            case 0:
                ComponentActivity.a( activity, context );
                break;
            default:
                FragmentActivity.d( (FragmentActivity) activity, context );
        }
    }
}
