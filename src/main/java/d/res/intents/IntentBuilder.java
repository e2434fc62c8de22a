package d.res.intents;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import d.res.D;

import java.util.ArrayList;

/**
 * Base of the intent builders: holds a context and the intent being built, and turns it into a
 * started component or a pending intent. Setters return {@code this}, cast to the caller's type.
 */
public abstract class IntentBuilder {
    private static final String ID = "5d25fcbf-f676241a-ec1d415a-87343c27.IntentBuilder";

    /**
     * An {@link ArrayList} of {@link PendingIntent}s that the receiving component sends when it has
     * done its work, see {@link #sendPostPendingIntents(Intent)}.
     */
    public static final String EXTRA_POST_PENDING_INTENTS = ID + ".POST_PENDING_INTENTS";

    private final Context context;
    private final Intent intent;
    private boolean autoBuildUriForPendingIntent;

    public IntentBuilder(final Context context, final Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public Context getContext() {
        return context;
    }

    public Intent getIntent() {
        return intent;
    }

    public <T extends IntentBuilder> T setAction(final String action) {
        intent.setAction(action);
        return (T) this;
    }

    /**
     * Pending intents only tell intents apart by action, data, type, component and categories, not
     * by extras. When set, an intent without data gets one built from its component, action and
     * extras ({@link Intents#buildUri(Context, Intent, String)}) before it is wrapped in a pending
     * intent, so two builders with different extras do not share one pending intent.
     */
    public <T extends IntentBuilder> T setAutoBuildUriForPendingIntent(final boolean autoBuildUriForPendingIntent) {
        this.autoBuildUriForPendingIntent = autoBuildUriForPendingIntent;
        return (T) this;
    }

    public Intent build() {
        return intent;
    }

    public abstract PendingIntent buildPendingIntent(int requestCode, int flags);

    /**
     * Starts the component that the intent is meant for.
     *
     * @return the component started, or {@code null} if none was
     */
    public abstract ComponentName start();

    /**
     * Starts the component in the foreground; the default is {@link #start()}.
     */
    public ComponentName startForeground() {
        return start();
    }

    public ComponentName startService() {
        return context.startService(build());
    }

    public ComponentName startForegroundService() {
        final Intent intent = build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.startForegroundService(intent);
        }
        return context.startService(intent);
    }

    public PendingIntent buildActivityPendingIntent(final int requestCode, final int flags, final Bundle options) {
        return PendingIntent.getActivity(context, requestCode, buildForPendingIntent(),
                fix_pending_intent_flags(flags), options);
    }

    public PendingIntent buildServicePendingIntent(final int requestCode, final int flags) {
        return PendingIntent.getService(context, requestCode, buildForPendingIntent(),
                fix_pending_intent_flags(flags));
    }

    private Intent buildForPendingIntent() {
        final Intent intent = build();
        if (autoBuildUriForPendingIntent && intent.getData() == null) {
            Intents.buildUri(context, intent, null);
        }
        return intent;
    }

    /**
     * From API 31 a pending intent must say whether it is mutable. Flags that say neither get
     * {@link PendingIntent#FLAG_IMMUTABLE}.
     */
    public static int fix_pending_intent_flags(final int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) == 0) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * Sends each pending intent of {@link #EXTRA_POST_PENDING_INTENTS} in {@code intent}.
     *
     * @return {@code false} if one of them could not be sent, {@code true} otherwise
     */
    public static boolean sendPostPendingIntents(final Intent intent) {
        final ArrayList<PendingIntent> pendingIntents = intent.getParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS);
        if (pendingIntents == null) {
            return true;
        }
        boolean sent = true;
        for (final PendingIntent pendingIntent : pendingIntents) {
            try {
                pendingIntent.send();
            } catch (final Throwable e) {
                Log.e(D.TAG, e.getMessage(), e);
                sent = false;
            }
        }
        return sent;
    }
}
