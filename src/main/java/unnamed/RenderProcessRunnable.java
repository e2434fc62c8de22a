/*
 * Runs one of two WebViewRenderProcessClientAdapter routines later, using a renderer client, a
 * WebView and the render process captured at construction. Type 0 calls routine b; any other type
 * calls routine a.
 */
package unnamed;

import android.webkit.WebView;

import androidx.webkit.WebViewRenderProcess;
import androidx.webkit.WebViewRenderProcessClient;
import androidx.webkit.internal.WebViewRenderProcessClientAdapter;
import androidx.webkit.internal.WebViewRenderProcessImpl;

public final class RenderProcessRunnable implements Runnable
{
    // Selects which adapter callback is run.
    public final int type;
    public final WebViewRenderProcessClient client;
    public final WebView view;
    public final WebViewRenderProcess process;

    /**
     * The process is accepted as WebViewRenderProcessImpl but stored as the WebViewRenderProcess
     * interface it is passed on as.
     */
    public RenderProcessRunnable(final WebViewRenderProcessClient client, final WebView view, final WebViewRenderProcessImpl process, final int type) {
        this.type = type;
        this.client = client;
        this.view = view;
        this.process = process;
    }

    @Override
    public final void run() {
        switch (this.type) {
            default: {
                WebViewRenderProcessClientAdapter.a(this.client, this.view, this.process);
                return;
            }
            case 0: {
                WebViewRenderProcessClientAdapter.b(this.client, this.view, this.process);
                return;
            }
        }
    }
}
