package unnamed;

import android.content.Context;

import app.verification.Verification;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Runs one of two Verification calls as a Kotlin two-argument function with the stored context and
 * long value. invoke casts its arguments to a coroutine scope and continuation. Kind 0 then calls
 * storeId and any other kind calls storeLastUpdateInDb, and the result is returned unchanged.
 */
public final class VerificationCoroutine implements Function2 {
    public final int kind;
    public final Context context;
    /**
     * The single long argument, passed as is to whichever call the kind selects.
     */
    public final long value;

    public VerificationCoroutine(Context context, long value, int i) {
        this.kind = i;
        this.context = context;
        this.value = value;
    }

    @Override
    public final Object invoke(Object scopeArg, Object continuationArg) {
        int kind = this.kind;
        long value = this.value;
        Context context = this.context;
        CoroutineScope scope = (CoroutineScope) scopeArg;
        Continuation continuation = (Continuation) continuationArg;
        switch (kind) {
            case 0:
                return Verification.storeId(context, value, scope, continuation);

            default:
                return Verification.storeLastUpdateInDb(context, value, scope, continuation);

        }
    }
}
