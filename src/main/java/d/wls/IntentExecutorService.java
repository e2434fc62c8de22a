/*
 * Runs a caller-supplied Intent from inside a service. IntentBuilder packs the target Intent, how
 * to launch it (IntentType) and a signature string as extras on an intent carrying
 * ACTION_EXECUTE_INTENT. onStartCommand recognizes that action and passes an IntentExecutor to the
 * inherited executeCommand. The executor reads the extras back in its constructor, and its run
 * method starts an activity, sends a broadcast or starts a service, then calls
 * sendPostPendingIntents. A null intent, or an intent with any other action, goes to the
 * WakeLockService superclass.
 */
package d.wls;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.StringHelpers;

public class IntentExecutorService extends WakeLockService {

    //************************************************************************//
    // actions
    //************************************************************************//

    public static final String ACTION_EXECUTE_INTENT;

    static {
        final String CLASSNAME = IntentExecutorService.class.getName();
        // The action is the class name plus a suffix, giving
        // "d.wls.IntentExecutorService.EXECUTE_INTENT"; onStartCommand matches on this exact
        // string.
        ACTION_EXECUTE_INTENT = StringHelpers.concatStrings(CLASSNAME, ".EXECUTE_INTENT");
    }

    //************************************************************************//
    // extras
    //************************************************************************//

    public static final String EXTRA_TARGET_INTENT;

    public static final String EXTRA_INTENT_TYPE;

    public static final String EXTRA_SIGNATURE;

    static {
        // Extra keys share the same class-name prefix, for example
        // "d.wls.IntentExecutorService.TARGET_INTENT"; IntentBuilder writes them and
        // IntentExecutor reads them back through these same constants.
        EXTRA_TARGET_INTENT = StringHelpers.concatStrings(IntentExecutorService.class.getName(), ".TARGET_INTENT");

        EXTRA_INTENT_TYPE = StringHelpers.concatStrings(IntentExecutorService.class.getName(), ".INTENT_TYPE");

        EXTRA_SIGNATURE = StringHelpers.concatStrings(IntentExecutorService.class.getName(), ".SIGNATURE");
    }

    //************************************************************************//
    //**                          CLASS BODY                                 **//
    //************************************************************************//

    private static final String CLASSNAME = "d.wls.IntentExecutorService";

    /**
     * Chooses which Context call run uses to launch the target intent; it travels as a
     * Serializable extra and is cast back in the IntentExecutor constructor.
     */
    public enum IntentType {
        ACTIVITY,
        BROADCAST,
        SERVICE
    }

    //************************************************************************//

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        //--------------------------------------------------------------------//
        //-- ctors
        //--------------------------------------------------------------------//

        public IntentBuilder(Context context, Object signature) {
            super(context, IntentExecutorService.class, ACTION_EXECUTE_INTENT, null);
            setAutoBuildUriForPendingIntent(true);
            // setSignature stores signature.toString(), so a null signature makes this constructor
            // throw a NullPointerException.
            setSignature(signature);
        }

        //--------------------------------------------------------------------//
        //-- builder methods
        //--------------------------------------------------------------------//

        public <T extends IntentExecutorService.IntentBuilder> T setIntentType(IntentType intentType) {
            getIntent().putExtra(EXTRA_INTENT_TYPE, intentType);

            // The unchecked cast to T lets a subclass builder keep chaining its own setters
            // without an explicit cast; a mismatched T only fails as a ClassCastException where
            // the result is assigned.
            return (T) this;
        }

        public <T extends IntentExecutorService.IntentBuilder> T setTargetIntent(Intent targetIntent) {
            getIntent().putExtra(EXTRA_TARGET_INTENT, targetIntent);

            return (T) this;
        }

        /**
         * Both extras are written to the same intent, the target first and then the type.
         */
        public <T extends IntentExecutorService.IntentBuilder> T setTargetIntent(Intent targetIntent, IntentType intentType) {
            return this.setTargetIntent(targetIntent)
                       .setIntentType(intentType);
        }

        public final <T extends IntentExecutorService.IntentBuilder> T setSignature(Object signature) {
            getIntent().putExtra(EXTRA_SIGNATURE, signature.toString());

            return (T) this;
        }

    } // IntentBuilder

    //************************************************************************//

    public class IntentExecutor extends CommandHandler {

        private final Intent targetIntent;
        private final IntentType intentType;

        public IntentExecutor(Intent intent, int flags, int startId) {
            super(intent, flags, startId);

            // Missing extras leave these fields null; nothing fails here, and the failure surfaces
            // inside run's try block instead.
            targetIntent = intent.getParcelableExtra(EXTRA_TARGET_INTENT);
            intentType = (IntentType)intent.getSerializableExtra(EXTRA_INTENT_TYPE);
        }

        @Override
        public void run() {
            try {
                // A null intentType makes the switch throw a NullPointerException, and a null
                // targetIntent fails in the chosen call; either is caught below and logged, and
                // sendPostPendingIntents is skipped.
                switch (intentType) {
                    case ACTIVITY:
                        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a
                        // service rather than an activity context; addFlags also modifies the
                        // stored target intent itself.
                        startActivity(targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;

                    case BROADCAST:
                        sendBroadcast(targetIntent);
                        break;

                    case SERVICE:
                        startService(targetIntent);
                        break;
                } // switch

                // Reached only when the launch call returned without throwing.
                sendPostPendingIntents();
            }
            catch (Throwable e) {
                Log.e(Wls.TAG, e.getMessage(), e);
            }
        }

    } // IntentExecutor

    //************************************************************************//

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        String intentAction = intent.getAction();
        // Only the execute action is handled here; START_NOT_STICKY tells the system not to
        // recreate the service just to redeliver this command if the process is killed.
        if (ACTION_EXECUTE_INTENT.equals(intentAction)) {
            executeCommand(new IntentExecutor(intent, flags, startId));
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

} // IntentExecutorService
