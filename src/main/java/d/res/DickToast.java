package d.res;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class DickToast
{
    private DickToast() {}
    
    /**
     * Must run on the main thread. The public methods ensure this by posting.
     */
    private static void showLongToast(Context context, String text)
    {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
    
    private static void showShortToast(Context context, String text)
    {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Показать текст text как Toast
     *
     * @param context Контекст
     * @param message Текст, который нужно вывести на экран
     *
     */
    public static void toast(Context context, String message)
    {
        // Posting to the main looper lets these methods be called from any thread. The toast
        // appears later, not before the method returns.
        final Handler uiLooper = new Handler(Looper.getMainLooper());

        uiLooper.post(() -> showShortToast(context, message));
    }

    /**
     * Показать текст text как Toast
     *
     * @param context Контекст
     * @param message Текст, который нужно вывести на экран
     *
     */
    public static void toast_long(Context context, String message)
    {
        // context stays referenced until the posted runnable has run.
        final Handler uiLooper = new Handler(Looper.getMainLooper());

        uiLooper.post(() -> showLongToast(context, message));
    }

    /**
     * Показать текст text как Toast
     *
     * @param context Контекст
     * @param message_res_id Текст, который нужно вывести на экран
     *
     */
    public static void toast_with(Context context, int message_res_id)
    {
        // The string is resolved on the calling thread. Only the display is deferred.
        toast(context, context.getString(message_res_id));
    }

    /**
     * Показать текст text как Toast
     *
     * @param context Контекст
     * @param message_res_id Текст, который нужно вывести на экран
     *
     */
    public static void toast_long_with(Context context, int message_res_id)
    {
        toast_long(context, context.getString(message_res_id));
    }
}
