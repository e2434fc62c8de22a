/*
 * Acts as an androidx Consumer that feeds each received string to one of two IntentSanitizer
 * helpers: IntentSanitizer.a for kind 0 and IntentSanitizer.b for any other kind. A value that is
 * not a string throws ClassCastException at the cast.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Consumer;

public final class SanitizerStringConsumer implements Consumer {
    public final int kind;

    public SanitizerStringConsumer(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object value) {
        int kind = this.kind;
        String text = (String) value;
        switch (kind) {
            case 0:
                IntentSanitizer.a(text);
                return;

            default:
                IntentSanitizer.b(text);
                return;

        }
    }
}
