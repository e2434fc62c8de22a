/*
 * Shows a toast later through a Runnable, using the stored context and message. Kind 0 calls
 * toast_long and any other kind calls toast.
 */
package unnamed;

import android.content.Context;

import d.res.DickToast;

public final class ToastRunnable implements Runnable {
    public final int kind;
    public final Context context;
    public final String message;

    public ToastRunnable(Context context, String message, int kind) {
        this.kind = kind;
        this.context = context;
        this.message = message;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String message = this.message;
        Context context = this.context;
        switch (kind) {
            case 0:
                DickToast.toast_long(context, message);
                return;

            default:
                DickToast.toast(context, message);

        }
    }
}
