/*
 * Static wrappers around single framework calls. They build touch-delegate information for
 * accessibility, save styleable attribute data for two appcompat views, and bind a service whose
 * callbacks arrive on an executor.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.appcompat.widget.ActivityChooserView;
import androidx.appcompat.widget.ButtonBarLayout;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public abstract class ViewHelpers {
    public static AccessibilityNodeInfo.TouchDelegateInfo touchDelegateInfo(Map regions) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(regions);
    }

    public static void saveStyleableAttributes(ActivityChooserView view, Context context, int[] styleable, AttributeSet attrs, TypedArray array, int defStyleAttr) {
        // Only the default style attribute comes from the caller; the default style resource is
        // fixed at 0.
        view.saveAttributeDataForStyleable(context, styleable, attrs, array, defStyleAttr, 0);
    }

    public static void saveButtonBarAttributes(ButtonBarLayout layout, Context context, int[] styleable, AttributeSet attrs, TypedArray array) {
        // Both the default style attribute and the default style resource are 0 here.
        layout.saveAttributeDataForStyleable(context, styleable, attrs, array, 0, 0);
    }

    public static boolean bindServiceWithExecutor(Context context, Intent intent, ServiceConnection connection, int flags, Executor executor) {
        // The framework call takes flags before the executor and the connection last, an order
        // different from this helper's parameters. The boolean it returns is passed straight back
        // to the caller.
        return context.bindService(intent, flags, executor, connection);
    }

    public static boolean bindServiceWithExecutorService(Context context, Intent intent, ExecutorService executorService, ServiceConnection connection) {
        // The flags are fixed here rather than taken from the caller as in
        // bindServiceWithExecutor. The ExecutorService fills the Executor parameter.
        return context.bindService(intent, 1, executorService, connection);
    }
}
