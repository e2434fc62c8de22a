package bratania.android.wls;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

/**
 * A {@link android.app.Service} for notifications.
 *
 */
public class NotifService extends ServiceBase
{
    /**
     * Keys are namespaced by this class's name, so ACTION_NOTIFY becomes
     * "bratania.android.wls.NotifService.NOTIFY".
     */
    private static final String PREFIX = NotifService.class.getName();
    
    /*
     * Action to show a notification.
     * <p>
     * You must specify parcelable {@link #EXTRA_NOTIFICATION} and integer
     * {@link #getIdExtraKey()} in order to show a notification.
     * </p>
     * <p>
     * Beside that, you may want to specify {@link #EXTRA_TAG} if you want to
     * use {@link NotificationManager
     * #notify(String, int, android.app.Notification)} method.
     * </p>
     */
    public static final String ACTION_NOTIFY = PREFIX + ".NOTIFY";
    
    /**
     * Action to cancel a notification.
     * <p>
     * You must specify integer {@link #getIdExtraKey()} in order to cancel a
     * notification.
     * </p>
     * <p>
     * Beside that, you may want to specify {@link #EXTRA_TAG} if you want to
     * use {@link NotificationManager#cancel(String, int)} method.
     * </p>
     */
    public static final String ACTION_CANCEL = PREFIX + ".CANCEL";
    
    /**
     * Action to cancel all notifications from this application.
     */
    public static final String ACTION_CANCEL_ALL = PREFIX + ".CANCEL_ALL";
    
    /**
     * Extra key for parcelable {@link Notification}.
     */
    public static final String EXTRA_NOTIFICATION = PREFIX + ".NOTIFICATION";
    
    /**
     * Extra key for a tag.
     */
    public static final String EXTRA_TAG = PREFIX + ".TAG";
    
    /**
     * @return extra key for notification's id.
     */
    static String getIdExtraKey() {
        return EXTRA_ID;
    }
    
    /**
     * This key stays private. Other classes in the package reach it only through getIdExtraKey().
     */
    private static final String EXTRA_ID = PREFIX + ".ID";
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int returnStartCommand;
        // The system can redeliver a null intent when it restarts the service. Only the base class
        // handles that case.
        if (intent == null) {
            returnStartCommand = super.onStartCommand(intent, flags, startId);
        } else {
            String action = intent.getAction();
            if (ACTION_NOTIFY.equals(action)) {
                executeTask(new NotifyTask(intent, flags, startId));
                // START_NOT_STICKY means the system will not recreate the service just to rerun a
                // notify or cancel request after the process is killed.
                returnStartCommand = START_NOT_STICKY;
            } else if (ACTION_CANCEL.equals(action)
                    || ACTION_CANCEL_ALL.equals(action)) {
                executeTask(new CancelTask(intent, flags, startId));
                returnStartCommand = START_NOT_STICKY;
            } else {
                // Actions this class does not know go to the base class.
                returnStartCommand = super.onStartCommand(intent, flags, startId);
            }
        }
        return returnStartCommand;
    }
    
    private class NotifyTask extends IntentTask
    {
        
        public NotifyTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }
        
        @Override
        public void run() {
            try {
                // The notification, tag and id all come from extras. A missing id falls back to 0.
                Notification notification = getIntent().getParcelableExtra(EXTRA_NOTIFICATION);
                String tag = getIntent().getStringExtra(EXTRA_TAG);
                int id = getIntent().getIntExtra(NotifService.getIdExtraKey(), 0);
                
                NotificationManager notificationMgr = ((NotificationManager)
                        NotifService.this.getSystemService(Context.NOTIFICATION_SERVICE));
                
                // A null or empty tag uses the untagged overload. The notification is then keyed
                // by id alone, so a later cancel must also omit the tag.
                if (TextUtils.isEmpty(tag)) {
                    notificationMgr.notify(id, notification);
                } else {
                    notificationMgr.notify(tag, id, notification);
                }
                
                // finish() is reached only when posting succeeded.
                finish();
            } catch (Throwable t) {
                Log.e("WLS::AA65E7A2::12.16.0", t.getMessage(), t);
            }
        }
    }//NotifyTask
    
    private class CancelTask extends IntentTask
    {
        private final String className = CancelTask.class.getName();
        
        public CancelTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }
        
        @Override
        public void run() {
            try {
                NotificationManager notificationMgr = ((NotificationManager)
                        NotifService.this.getSystemService(Context.NOTIFICATION_SERVICE));
                
                String action = getIntent().getAction();
                // Cancelling needs the same tag and id pair that was used to post. An empty tag
                // matches an untagged post.
                if (ACTION_CANCEL.equals(action)) {
                    String tag = getIntent().getStringExtra(EXTRA_TAG);
                    int id = getIntent().getIntExtra(NotifService.getIdExtraKey(), 0);
                    
                    if (TextUtils.isEmpty(tag)) {
                        notificationMgr.cancel(id);
                    } else {
                        notificationMgr.cancel(tag, id);
                    }
                } else
                    //'cancel all' task
                    if (!ACTION_CANCEL_ALL.equals(action)) {
                        Log.e("WLS::AA65E7A2::12.16.0", className + "#run() >> unknown action: " + action);
                        return;
                    } else {
                        // cancelAll() removes every notification this application has posted,
                        // tagged or not.
                        notificationMgr.cancelAll();
                    }
                
                finish();
            } catch (Throwable t) {
                Log.e("WLS::AA65E7A2::12.16.0", t.getMessage(), t);
            }
        }
    }//CancelTask
    
    public static class NotifBuilder extends ServiceIntentBuilder
    {
        
        /**
         * Creates an intent for action {@link #ACTION_CANCEL}.
         * 
         * @param context
         *            the context.
         * 
         * @param tag
         *            the tag of the notification.
         * 
         * @param id
         *            the id of the notification.
         * 
         * @return new instance of {@link NotifBuilder}.
         */
        public static NotifBuilder create(final Context context,
                                          final String tag,
                                          final int id) {
            // This always builds a cancel intent. A notify intent has no factory here.
            return new NotifBuilder(context, ACTION_CANCEL).setTag(tag).setId(id);
        }
        
        private NotifBuilder(Context context, String action) {
            super(context, NotifService.class, action, null);
            setFlag(true);
        }
        
        /**
         * Sets notification id.
         * 
         * @param id
         *            the notification id.
         * 
         * @return this.
         */
        @SuppressWarnings("unchecked")
        public <T extends NotifBuilder> T setId(int id) {
            getIntent().putExtra(NotifService.getIdExtraKey(), id);
            return (T) this;
        }
        
        /**
         * Sets notification tag.
         * 
         * @param tag
         *            the tag.
         * 
         * @return this.
         */
        @SuppressWarnings("unchecked")
        public <T extends NotifBuilder> T setTag(final String tag) {
            // A null tag is stored as is. The service treats it like an empty tag.
            getIntent().putExtra(EXTRA_TAG, tag);
            return (T) this;
        }
    }//NotifBuilder
}
