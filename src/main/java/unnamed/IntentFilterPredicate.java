/*
 * Presents one of twelve one-argument tests as an androidx Predicate, chosen by kind. test casts
 * the value to the type that kind expects (component name, URI, string, clip data or a plain
 * object) and returns the boolean from the matching helper. Kinds 0 to 10 call
 * IntentSanitizer.Builder helpers, and any other kind uses Predicate.d.
 */
package unnamed;

import android.content.ClipData;
import android.content.ComponentName;
import android.net.Uri;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class IntentFilterPredicate implements Predicate {
    /**
     * Fixed per instance. A value of the wrong type for the chosen kind makes test throw
     * ClassCastException at the cast.
     */
    public final int kind;

    public IntentFilterPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object value) {
        int kind = this.kind;
        switch (kind) {
            case 0:
                return IntentSanitizer.Builder.j((ComponentName) value);

            case 1:
                return IntentSanitizer.Builder.i(value);

            case 2:
                return IntentSanitizer.Builder.p((String) value);

            case 3:
                return IntentSanitizer.Builder.l((Uri) value);

            case 4:
                return IntentSanitizer.Builder.b((String) value);

            case 5:
                return IntentSanitizer.Builder.k((String) value);

            case 6:
                return IntentSanitizer.Builder.f((String) value);

            case 7:
                return IntentSanitizer.Builder.a((ComponentName) value);

            case 8:
                return IntentSanitizer.Builder.m((Uri) value);

            case 9:
                return IntentSanitizer.Builder.q((ClipData) value);

            case 10:
                return IntentSanitizer.Builder.o(value);

            default:
                return Predicate.d(value);

        }
    }
}
