/*
 * Returns a new WebView TracingConfig builder for the caller to configure and build.
 */
package unnamed;

import android.webkit.TracingConfig;

public abstract class TracingBuilders {
    public static TracingConfig.Builder tracingConfig() {
        return new TracingConfig.Builder();
    }
}
