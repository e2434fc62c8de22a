/*
 * Binds a fixed string to one of six two-argument tests and exposes the pair as an androidx
 * Predicate. test casts the incoming value to the URI, component name or string that kind expects.
 * It then checks the value against the stored pattern through an IntentSanitizer.Builder helper,
 * except for kind 1, which compares the two strings directly.
 */
package unnamed;

import android.content.ComponentName;
import android.net.Uri;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class SanitizerPredicate implements Predicate {
    public final int kind;
    public final String pattern;

    public SanitizerPredicate(String pattern, int kind) {
        this.kind = kind;
        this.pattern = pattern;
    }

    @Override
    public final boolean test(Object value) {
        int kind = this.kind;
        String pattern = this.pattern;
        switch (kind) {
            case 0:
                return IntentSanitizer.Builder.g(pattern, (Uri) value);

            case 1:
                // The comparison is exact and case-sensitive. A null value gives false, while a
                // null pattern throws NullPointerException.
                return pattern.equals((String) value);

            case 2:
                return IntentSanitizer.Builder.c(pattern, (ComponentName) value);

            case 3:
                return IntentSanitizer.Builder.n(pattern, (Uri) value);

            case 4:
                return IntentSanitizer.Builder.d(pattern, (Uri) value);

            default:
                return IntentSanitizer.Builder.h(pattern, (Uri) value);
        }
    }
}
