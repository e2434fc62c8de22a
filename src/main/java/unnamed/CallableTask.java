/*
 * Wraps one of five deferred computations as a java.util.concurrent.Callable, so each can be
 * handed to an executor or future API. The type fixed at construction picks the routine, and the
 * target is the single argument cast for it when call() runs.
 */
package unnamed;

import android.content.Context;

import androidx.webkit.internal.JavaScriptReplyProxyImpl;
import androidx.webkit.internal.WebViewRenderProcessImpl;

import app.services.DbUpdater;

import com.google.common.util.concurrent.Callables;

import d.kargadan.Kargadan;

import java.util.concurrent.Callable;

import kotlin.jvm.functions.Function0;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewRendererBoundaryInterface;

public final class CallableTask implements Callable
{
    // Selects which task call() runs.
    public final int type;
    public final Object target;

    public CallableTask(final Object target, final int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final Object call() {
        // Types 0 to 3 are matched; any other type uses the WebView renderer branch, and a target
        // of the wrong class fails with ClassCastException only when call() runs, not at
        // construction.
        switch (this.type) {
            default: {
                return WebViewRenderProcessImpl.a((WebViewRendererBoundaryInterface)this.target);
            }
            case 3: {
                return Kargadan.Companion.invokeFunction((Function0)this.target);
            }
            case 2: {
                return JavaScriptReplyProxyImpl.a((JsReplyProxyBoundaryInterface)this.target);
            }
            case 1: {
                // Type 1 reads the target as a Context and returns what the signed-file hash
                // update returns.
                return DbUpdater.updateSignedFileHashes((Context)this.target);
            }
            case 0: {
                return Callables.d(this.target);
            }
        }
    }
}
