/*
 * Runs one of two package-list calls as a Kotlin two-argument function. invoke casts its arguments
 * to a coroutine scope and continuation, then passes them with the stored context and list to a
 * UserAddedApps method. Kind 0 uses storePackages and any other kind uses savePackages. The
 * method's return value is passed back unchanged.
 */
package unnamed;

import android.content.Context;

import app.kit.UserAddedApps;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class UserAppsCoroutine implements Function2 {
    public final int kind;
    public final Context context;
    public final List packages;

    public UserAppsCoroutine(Context context, List packages, int i) {
        this.kind = i;
        this.context = context;
        this.packages = packages;
    }

    @Override
    public final Object invoke(Object scopeArg, Object continuationArg) {
        int kind = this.kind;
        List packages = this.packages;
        Context context = this.context;
        CoroutineScope scope = (CoroutineScope) scopeArg;
        Continuation continuation = (Continuation) continuationArg;
        switch (kind) {
            case 0:
                return UserAddedApps.storePackages(context, packages, scope, continuation);

            default:
                return UserAddedApps.savePackages(context, packages, scope, continuation);

        }
    }
}
