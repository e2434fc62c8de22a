/*
 * Carries the Intent, flags and start id handed to a command, on top of Commander's id and
 * cancel/finish state. The two shorter constructors default flags and startId to 0.
 */
package d.wls;

import android.content.Intent;

import d.res.intents.IntentBuilder;

public abstract class CommandHandler extends Commander {

    private final Intent intent;
    private final int flags;
    private final int startId;

    public CommandHandler(Intent intent) {
        this(intent, 0);
    }

    public CommandHandler(Intent intent, int flags) {
        this(intent, flags, 0);
    }

    public CommandHandler(Intent intent, int flags, int startId) {
        super();
        this.intent = intent;
        this.flags = flags;
        this.startId = startId;
    }

    public final int getFlags() {
        return flags;
    }

    public final Intent getIntent() {
        return intent;
    }

    public final int getStartId() {
        return startId;
    }

    /**
     * Passes the stored intent to IntentBuilder and returns its result unchanged.
     */
    public boolean sendPostPendingIntents() {
        return IntentBuilder.sendPostPendingIntents(getIntent());
    }
}
