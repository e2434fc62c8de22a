/*
 * Puts plain text, a content Uri or a ready ClipData on the primary system clipboard. The
 * setPrimaryClip methods act at once on the calling thread. The copy_ methods post the same work
 * to the main looper and return before the clip is set, so they can be called from any thread.
 */
package d.wls;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public final class DickClipboard {
    private DickClipboard() {
    }

    public static void setPrimaryClipData(Context context, ClipData clip) {
        applyClipData(context, clip);
    }

    public static void setPrimaryClipUri(Context context, CharSequence label, Uri uri) {
        applyClipUri(context, label, uri);
    }

    public static void setPrimaryClipText(Context context, CharSequence label, CharSequence text) {
        applyClipText(context, label, text);
    }

    public static void copy_data(Context context, ClipData clip) {
        // Each call builds a new main-thread Handler, and the lambda holds context until the
        // posted task runs.
        new Handler(Looper.getMainLooper()).post(() -> setPrimaryClipData(context, clip));
    }

    /**
     * Posts setPrimaryClipText, as copy_uri posts setPrimaryClipUri.
     */
    public static void copy_text(Context context, CharSequence label, CharSequence text) {
        new Handler(Looper.getMainLooper()).post(() -> setPrimaryClipText(context, label, text));
    }

    public static void copy_uri(Context context, CharSequence label, Uri uri) {
        new Handler(Looper.getMainLooper()).post(() -> setPrimaryClipUri(context, label, uri));
    }

    private static void applyClipData(Context context, ClipData clip) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * newPlainText wraps label and text in a single-item ClipData with a plain-text MIME type.
     */
    private static void applyClipText(Context context, CharSequence label, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(
                ClipData.newPlainText(label, text)
        );
    }

    private static void applyClipUri(Context context, CharSequence label, Uri uri) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ContentResolver cr = context.getContentResolver();
        // newUri uses the ContentResolver to look up the Uri's MIME type for the clip description.
        clipboard.setPrimaryClip(
                ClipData.newUri(cr, label, uri)
        );
    }
}
