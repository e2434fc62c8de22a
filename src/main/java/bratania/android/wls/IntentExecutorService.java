package bratania.android.wls;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * This executes the intent in {@link #EXTRA_TARGET_INTENT}, the type in {@link #EXTRA_INTENT_TYPE} (see {@link TargetType}) with the signature in {@link #EXTRA_SIGNATURE}.<br>
 * <br>
 * The signature is used to identify the task this service is running. Its type is {@link String}.
 */
public class IntentExecutorService extends ServiceBase {

    private static final String TAG = "WLS::AA65E7A2::12.16.0";

    private static final String CLASS_NAME = IntentExecutorService.class.getName();

    public static final String ACTION_EXECUTE_INTENT = CLASS_NAME + ".EXECUTE_INTENT";

    public static final String EXTRA_TARGET_INTENT = CLASS_NAME + ".TARGET_INTENT";
    public static final String EXTRA_INTENT_TYPE = CLASS_NAME + ".INTENT_TYPE";
    public static final String EXTRA_SIGNATURE = CLASS_NAME + ".SIGNATURE";

    /**
     * Where to launch the intent in {@link IntentExecutorService#EXTRA_TARGET_INTENT}.
     */
    public static enum TargetType {
        /**
         * Use {@link Context#startActivity(Intent)} to launch the target intent.
         */
        ACTIVITY,
        /**
         * Use {@link Context#sendBroadcast(Intent)} to launch the target intent.
         */
        BROADCAST,
        /**
         * Use {@link Context#startService(Intent)} to launch the target intent.
         */
        SERVICE
    }// TargetType

    /**
     * Builds the intent for this service easier.
     * <br>
     * <b>Note: </b> This builder always requires an argument {@code signature}. See {@link #setSignature(Object)}.
     */
    public static class IntentExecutorBuilder extends ServiceIntentBuilder {

        /**
         * Constructor.
         *
         * @param context   the context.
         * @param signature the signature that identifies the task this builder is working with. See {@link #setSignature(Object)}.
         */
        public IntentExecutorBuilder(Context context, Object signature) {
            // The intent has no data URI; it is identified by the action and the signature extra.
            super(context, IntentExecutorService.class, ACTION_EXECUTE_INTENT, null);

            // The task runs on a worker thread rather than the main thread.
            setUseWorkerThread(true);
            setSignature(signature);
        }// constructor

        /**
         * Sets the target intent to launch.
         *
         * @param value    the target intent.
         * @param <T>      generic type of this builder.
         * @return this builder for calling methods in chains.
         */
        public <T extends IntentExecutorBuilder> T setTargetIntent(Intent value) {
            getIntent().putExtra(EXTRA_TARGET_INTENT, value);
            return (T) this;
        }// setTargetIntent()

        /**
         * Sets the target intent to launch.
         *
         * @param intent the target intent.
         * @param type the target type.
         * @param <T>  generic type of this builder.
         * @return this builder for calling methods in chains.
         */
        public <T extends IntentExecutorBuilder> T setTargetIntent (Intent intent, TargetType type) {
            return setTargetIntent(intent).setIntentType(type);
        }// setTargetIntent()

        /**
         * Sets the target intent type to launch.
         *
         * @param value the target intent type.
         * @param <T>   generic type of this builder.
         * @return this builder for calling methods in chains.
         */
        public <T extends IntentExecutorBuilder> T setIntentType(TargetType value) {
            getIntent().putExtra(EXTRA_INTENT_TYPE, value);
            return (T) this;
        }// setIntentType()

        /**
         * Sets the signature to identify the task.
         *
         * @param value the signature.
         * @param <T>   generic type of this builder.
         * @return this builder for calling methods in chains.
         */
        public final <T extends IntentExecutorBuilder> T setSignature(Object value) {
            // Value must not be null; only its toString() text is stored.
            getIntent().putExtra(EXTRA_SIGNATURE, value.toString());
            return (T) this;
        }// setSignature()
    }//IntentExecutorBuilder

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        // Only ACTION_EXECUTE_INTENT is handled here; other actions and null intents go to
        // ServiceBase. START_NOT_STICKY means a task killed with the process is not redelivered.
        if (ACTION_EXECUTE_INTENT.equals(intent.getAction())) {
            executeTask(new IntentTask(intent, flags, startId));

            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }//onStartCommand()

    private class IntentTask extends ServiceTask {

        private final Intent targetIntent;
        private final TargetType intentType;

        public IntentTask(Intent i, int flags, int startId) {
            super(i, flags, startId);
            targetIntent = i.getParcelableExtra(EXTRA_TARGET_INTENT);
            // Both extras may be absent and read as null; run() then throws, and the exception is
            // only logged.
            intentType = (TargetType) i.getSerializableExtra(EXTRA_INTENT_TYPE);
        }//constructor

        @Override
        public void run() {
            try {
                switch (intentType) {
                    case ACTIVITY:
                        // A service context has no task of its own, so an activity started from it
                        // needs FLAG_ACTIVITY_NEW_TASK.
                        startActivity(targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    case BROADCAST:
                        sendBroadcast(targetIntent);
                        break;
                    case SERVICE:
                        startService(targetIntent);
                        break;
                }// switch

                finish();
            } catch (Throwable e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }//run()
    }// IntentTask
}
