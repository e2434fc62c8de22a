/*
 * Specializes the intent builder for services; both constructors end in the parent constructor
 * with a context and an intent, the first creating an explicit intent for the given service class.
 */
package d.res.intents;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ServiceBuilder extends IntentBuilder {
    /************************************************************************
     * Constructors
     */
    public ServiceBuilder(
            final Context context,
            final Class<? extends Service> infoClass) {
        this(context, new Intent(context, infoClass));
    }

    public ServiceBuilder(
            final Context context,
            final Intent intent
    ) {
        super(context, intent);
    }

    /************************************************************************
     * Implementation
     */
    @Override
    public PendingIntent buildPendingIntent(
            final int flags,
            final int requestCode
    ) {
        // Building pending intents, starting and foreground starting all delegate to the
        // service-specific helpers, so callers can use the generic methods unchanged.
        return buildServicePendingIntent(flags, requestCode);
    }

    @Override
    public ComponentName start() {
        return startService();
    }

    @Override
    public ComponentName startForeground() {
        return startForegroundService();
    }
}
