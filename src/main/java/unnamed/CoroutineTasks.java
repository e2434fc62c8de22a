/*
 * Wraps one of six stored loaders as a Kotlin two-argument function, and the loader is chosen by
 * the kind fixed at construction. invoke casts its two arguments to the coroutine scope and
 * continuation, then forwards them with the stored context to the matching loader. Whatever the
 * loader returns is passed back unchanged.
 */
package unnamed;

import android.content.Context;

import app.kit.UserAddedApps;
import app.server.Statistics;
import app.utils.AppSettings;
import app.verification.Verification;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class CoroutineTasks implements Function2 {
    /**
     * Kinds 0 to 4 have their own cases, and any other value, including negatives, goes to the
     * last-update loader.
     */
    public final int kind;
    public final Context context;

    public CoroutineTasks(Context context, int i) {
        this.kind = i;
        this.context = context;
    }

    @Override
    public final Object invoke(Object scopeArg, Object continuationArg) {
        int kind = this.kind;
        // If the caller passes anything other than a scope and a continuation, these casts throw
        // ClassCastException before any loader runs.
        CoroutineScope scope = (CoroutineScope) scopeArg;
        Continuation continuation = (Continuation) continuationArg;
        Context context = this.context;
        switch (kind) {
            case 0:
                return AppSettings.loadShowFgServicesWarning(context, scope, continuation);

            case 1:
                return Statistics.load_from_db_suspend(context, scope, continuation);

            case 2:
                return UserAddedApps.loadPackagesRaw(context, scope, continuation);

            case 3:
                return Verification.loadId(context, scope, continuation);

            case 4:
                return Verification.loadListFromDb(context, scope, continuation);

            default:
                return Verification.loadLastUpdateFromDb(context, scope, continuation);
        }
    }
}
