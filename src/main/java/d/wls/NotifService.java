/*
 * Posts and cancels notifications from inside a service. The factory methods of
 * NotifService.IntentBuilder create an intent with ACTION_NOTIFY, ACTION_CANCEL or
 * ACTION_CANCEL_ALL, and attach the notification, an optional tag and an id as extras.
 * onStartCommand routes the notify action to a Notifier and both cancel actions to a Canceller,
 * each handed to the inherited executeCommand. Each handler reads the extras back, calls
 * NotificationManager, and then calls sendPostPendingIntents. A null intent, or an intent with any
 * other action, goes to the WakeLockService superclass.
 */
package d.wls;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import unnamed.StringHelpers;

public class NotifService extends WakeLockService {

    //************************************************************************//
    // actions
    //************************************************************************//

    public static final String ACTION_NOTIFY;

    public static final String ACTION_CANCEL;

    public static final String ACTION_CANCEL_ALL;

    static {
        final String CLASSNAME = NotifService.class.getName();
        // Actions are the class name plus a suffix, for example "d.wls.NotifService.NOTIFY";
        // onStartCommand and Canceller.run compare against these exact strings.
        ACTION_NOTIFY = StringHelpers.concatStrings(CLASSNAME, ".NOTIFY");
        ACTION_CANCEL = StringHelpers.concatStrings(CLASSNAME, ".CANCEL");
        ACTION_CANCEL_ALL = StringHelpers.concatStrings(CLASSNAME, ".CANCEL_ALL");
    }

    //************************************************************************//
    // extras
    //************************************************************************//

    public static final String EXTRA_NOTIFICATION;

    public static final String EXTRA_TAG;

    /**
     * Unlike the other keys, this one is private, so only this class's builder and handlers write
     * or read the id.
     */
    private static final String EXTRA_ID;

    static {
        EXTRA_NOTIFICATION = StringHelpers.concatStrings(NotifService.class.getName(), ".NOTIFICATION");
        EXTRA_TAG = StringHelpers.concatStrings(NotifService.class.getName(), ".TAG");
        EXTRA_ID = StringHelpers.concatStrings(NotifService.class.getName(), ".ID");
    }

    //************************************************************************//
    //**                          CLASS BODY                                 **//
    //************************************************************************//

    private static final String CLASSNAME = "d.wls.NotifService";

    //************************************************************************//

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        //--------------------------------------------------------------------//
        //-- ctors
        //--------------------------------------------------------------------//

        private IntentBuilder(Context context, String action) {
            // The constructor is private, so builders come only from the factory methods below;
            // each of these fixes the action together with the extras that action needs.
            super(context, NotifService.class, action, null);
            setAutoBuildUriForPendingIntent(true);
        }

        public static NotifService.IntentBuilder newAllCanceller(Context context) {
            // Cancel-all carries no extras; Canceller ignores tag and id for this action.
            return new IntentBuilder(context, ACTION_CANCEL_ALL);
        }

        public static NotifService.IntentBuilder newCanceller(Context context, int id) {
            // A null tag makes both handlers use the untagged NotificationManager call.
            return newCanceller(context, (String)null, id);
        }

        public static NotifService.IntentBuilder newCanceller(Context context, String tag, int id) {
            return new IntentBuilder(context, ACTION_CANCEL).setTag(tag)
                                                            .setId(id);
        }

        public static NotifService.IntentBuilder newNotifier(Context context, Notification notification, int id) {
            return newNotifier(context, notification, (String)null, id);
        }

        /**
         * NotificationManager identifies a notification by tag and id together, so a newCanceller
         * call with the same tag and id removes what this notifier posts.
         */
        public static NotifService.IntentBuilder newNotifier(Context context, Notification notification, String tag, int id) {
            return new IntentBuilder(context, ACTION_NOTIFY).setNotif(notification)
                                                            .setTag(tag)
                                                            .setId(id);
        }

        //--------------------------------------------------------------------//
        //-- builder methods
        //--------------------------------------------------------------------//

        public <T extends NotifService.IntentBuilder> T setNotif(Notification notification) {
            getIntent().putExtra(EXTRA_NOTIFICATION, notification);

            return (T)this;
        }

        public <T extends NotifService.IntentBuilder> T setTag(String tag) {
            getIntent().putExtra(EXTRA_TAG, tag);

            return (T)this;
        }

        public <T extends IntentBuilder> T setId(int id) {
            getIntent().putExtra(EXTRA_ID, id);

            return (T)this;
        }

    } // IntentBuilder

    //************************************************************************//

    public class Canceller extends CommandHandler {

        /**
         * This field shadows the outer CLASSNAME; getName() on a nested class returns the binary
         * name "d.wls.NotifService$Canceller", which prefixes the log line below.
         */
        private final String CLASSNAME = Canceller.class.getName();

        public Canceller(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            try {
                NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

                // One handler serves both cancel actions, so the action is examined again here to
                // pick the call.
                String action = getIntent().getAction();

                if (ACTION_CANCEL.equals(action)) {
                    String tag = getIntent().getStringExtra(EXTRA_TAG);
                    // A missing id reads as 0, so a cancel intent built without setId targets
                    // notification 0.
                    int id = getIntent().getIntExtra(EXTRA_ID, 0);

                    // isEmpty treats null and "" alike, so an empty tag also takes the untagged
                    // path; a notification posted with a non-empty tag is removed only by the
                    // tagged call.
                    if (TextUtils.isEmpty(tag)) {
                        manager.cancel(id);
                    }
                    else {
                        manager.cancel(tag, id);
                    }
                }
                else if (ACTION_CANCEL_ALL.equals(action)) {
                    manager.cancelAll();
                }
                else {
                    Log.e(Wls.TAG, CLASSNAME + "#run() >> unknown action: " + action);
                    // Returning here skips sendPostPendingIntents, so an unknown action never
                    // triggers the follow-up intents.
                    return;
                }

                sendPostPendingIntents();
            }
            catch (Throwable e) {
                // Any failure is logged and swallowed here, which also skips
                // sendPostPendingIntents.
                Log.e(Wls.TAG, e.getMessage(),
                            e);
            }
        }

    } // Canceller

    //************************************************************************//

    public class Notifier extends CommandHandler {

        public Notifier(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            try {
                Notification notification = getIntent().getParcelableExtra(EXTRA_NOTIFICATION);
                String tag = getIntent().getStringExtra(EXTRA_TAG);
                // The defaults match Canceller (id 0 when missing), so a notifier and a canceller
                // built with the same tag and id address the same notification.
                int id = getIntent().getIntExtra(EXTRA_ID, 0);

                NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                // This is the same empty-tag rule as in Canceller, which keeps posting and
                // cancelling symmetric for a null or empty tag.
                if (TextUtils.isEmpty(tag)) {
                    manager.notify(id,
                                   notification);
                }
                else {
                    manager.notify(tag,
                                   id,
                                   notification);
                }

                sendPostPendingIntents();
            }
            catch (Throwable e) {
                Log.e(Wls.TAG, e.getMessage(),
                           e);
            }
        }

    } // Notifier

    //************************************************************************//

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        String intentAction = intent.getAction();
        // Notify and the two cancel actions each get their own handler; the command is then
        // returned as START_NOT_STICKY, as in the other services.
        if (ACTION_NOTIFY.equals(intentAction)) {
            executeCommand(new Notifier(intent, flags, startId));
            return START_NOT_STICKY;
        }
        else if (ACTION_CANCEL.equals(intentAction) ||
                 ACTION_CANCEL_ALL.equals(intentAction)) {
            executeCommand(new Canceller(intent, flags, startId));
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

} // NotifService
