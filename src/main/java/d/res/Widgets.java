/*
 * Creates a focusable PopupWindow on the given context, setting the view as its content only when
 * one is passed.
 */
package d.res;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public final class Widgets {
    private Widgets() { }

    /**
     * 建立可聚焦之 {@link PopupWindow}；{@code view} 非 null 時作為內容。
     */
    public static PopupWindow newPopupWindow(final Context context, final View view) {
        final PopupWindow o = new PopupWindow(context);
        o.setFocusable(true);
        if (view != null) { o.setContentView(view); }
        return o;
    }
}
