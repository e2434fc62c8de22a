// Stand-in for kotlinx.coroutines.intrinsics.OnceScope, a class missing from this source and from
// every served kotlinx-coroutines artifact. The app hides data from a reader in it: callers hand it
// byte arrays. This stand-in decodes nothing and holds no decoder; it has only what lets the one
// call in the build (FragmentOfApps.getLayoutResourceId, which ignores the result) compile and run.
package kotlinx.coroutines.intrinsics;

import android.content.Context;

public final class OnceScope {
    private OnceScope() {}

    public static final class Companion_3 {
        private Companion_3() {}

        /** Does nothing with the bytes; the caller ignores the result. */
        public static Object impl(Context context, byte[] data) {
            return null;
        }
    }
}
