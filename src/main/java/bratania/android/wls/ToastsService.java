package bratania.android.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

/**
 * Service to show {@link Toast}s. Unlike usual {@link Toast}, only one
 * {@link Toast} is shown.
 * <p>
 * You must declare this class in application manifest file like below.
 * 
 * <pre>
 * {@code <service android:name="bratania.android.wls.ToastsService" />}
 * </pre>
 * 
 * </p>
 */
public class ToastsService extends Service
{
    
    private static final String PREFIX = ToastsService.class.getName();
    
    /**
     * Action to show a {@link Toast}.
     */
    public static final String ACTION_SHOW_TOAST = PREFIX + ".SHOW_TOAST";
    
    /**
     * Extra key for {@link Toast}'s text, either a text or an integer string
     * resource id.
     */
    public static final String EXTRA_MESSAGE = PREFIX + ".MESSAGE";
    
    /**
     * Integer extra key for duration. This is either {@link Toast#LENGTH_LONG}
     * or {@link Toast#LENGTH_SHORT}.
     * <p>
     * Default is {@link Toast#LENGTH_SHORT}.
     * </p>
     */
    public static final String EXTRA_DURATION = PREFIX + ".DURATION";
    
    /**
     * One toast is shared by every caller in the process, so each new call replaces whatever was
     * shown before.
     */
    private static Toast currentToast;
    
    /**
     * Shows a {@link Toast} and only one {@link Toast} is showed.
     * <p>
     * Unlike traditional {@link Toast#makeText(Context, CharSequence, int)} and
     * {@link Toast#show()}, this method shows only one {@link Toast}. Each
     * latest call overrides the current {@link Toast}.
     * </p>
     * 
     * @param context
     *            the context.
     * 
     * @param resId
     *            the text's resource id.
     */
    public static void showToast(final Context context,
                                 final int resId) {
        // The resource-id overload defaults to short duration. The text overload below defaults to
        // long.
        showToast(context, resId, true);
    }
    
    /**
     * Shows a {@link Toast} and only one {@link Toast} is showed.
     * <p>
     * Unlike traditional {@link Toast#makeText(Context, CharSequence, int)} and
     * {@link Toast#show()}, this method shows only one {@link Toast}. Each
     * latest call overrides the current {@link Toast}.
     * </p>
     * 
     * @param context
     *            the context.
     * 
     * @param resId
     *            the text's resource id.
     * 
     * @param isShortDuration
     *            {@code true} to use short duration, {@code false} for long
     *            duration.
     */
    public static void showToast(final Context context,
                                 final int resId,
                                 final boolean isShortDuration) {
        showToast(context, context.getText(resId), isShortDuration);
    }
    
    /**
     * Shows a {@link Toast} and only one {@link Toast} is showed.
     * <p>
     * Unlike traditional {@link Toast#makeText(Context, CharSequence, int)} and
     * {@link Toast#show()}, this method shows only one {@link Toast}. Each
     * latest call overrides the current {@link Toast}.
     * </p>
     * 
     * @param context
     *            the context.
     * 
     * @param text
     *            the text.
     */
    public static void showToast(final Context context,
                                 final CharSequence text) {
        
        // false here means LENGTH_LONG.
        showToast(context, text, false);
    }
    
    /**
     * Shows a {@link Toast} and only one {@link Toast} is showed.
     * <p>
     * Unlike traditional {@link Toast#makeText(Context, CharSequence, int)} and
     * {@link Toast#show()}, this method shows only one {@link Toast}. Each
     * latest call overrides the current {@link Toast}.
     * </p>
     * 
     * @param context
     *            the context.
     * 
     * @param text
     *            the text.
     * 
     * @param isShortDuration
     *            {@code true} to use short duration, {@code false} for long
     *            duration.
     */
    public static void showToast(final Context context,
                                 final CharSequence text,
                                 final boolean isShortDuration) {
        
        // The previous toast is cancelled before the new one is shown, so only the latest stays
        // visible.
        if (currentToast != null) {
            currentToast.cancel();
        }
        
        (currentToast = Toast.makeText(context, text, isShortDuration
                ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG)).show();
    }
    
    @Override
    public IBinder onBind(Intent intent) { return null; }
    
    @Override
    public void onStart(Intent intent, int startId) {
        handleIntent(intent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return START_NOT_STICKY;
    }
    
    protected void handleIntent(Intent intent) {
        // A null intent has nothing to show, so the service just stops.
        if (intent == null) {
            stopSelf();
            return;
        }
        
        if (ACTION_SHOW_TOAST.equals(intent.getAction())) {
            // The text stays null when no message extra is present.
            CharSequence text = null;
            
            if (intent.hasExtra(EXTRA_MESSAGE)) {
                // The extra may be an Integer resource id or a CharSequence. Any other type fails
                // the cast.
                Object extra = intent.getExtras().get(EXTRA_MESSAGE);
                text = extra instanceof Integer ? //
                        getString(((Integer) extra).intValue())
                        : (CharSequence) extra;
            }
            
            // A missing duration defaults to short. Any value other than LENGTH_SHORT, such as
            // LENGTH_LONG (1), gives a long toast.
            boolean isShortDuration = intent.getIntExtra(EXTRA_DURATION,
                    Toast.LENGTH_SHORT) == Toast.LENGTH_SHORT;
            
            showToast(this, text, isShortDuration);
        }
        
        // The service stops after every intent, whatever the action. The toast it showed keeps
        // running.
        stopSelf();
    }
}
