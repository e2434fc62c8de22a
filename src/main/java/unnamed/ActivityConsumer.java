/*
 * Adapts a FragmentActivity callback to the androidx Consumer interface, so one class can serve
 * two kinds of listener. The type chosen at construction decides whether each accepted value is
 * passed on as an Intent or as a Configuration.
 */
package unnamed;

import android.content.Intent;
import android.content.res.Configuration;

import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;

public final class ActivityConsumer implements Consumer
{
    // Selects whether a configuration or an intent is consumed.
    public final int type;
    public final FragmentActivity activity;

    public ActivityConsumer(final FragmentActivity activity, final int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void accept(final Object o) {
        // Type 0 takes the Configuration branch; every other value falls to the default and casts
        // to Intent, so a value of the wrong class throws ClassCastException.
        switch (this.type) {
            default: {
                FragmentActivity.g(this.activity, (Intent)o);
                return;
            }
            case 0: {
                FragmentActivity.e(this.activity, (Configuration)o);
                return;
            }
        }
    }
}
