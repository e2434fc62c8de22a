package unnamed;

import android.content.Context;

import app.verification.Verification;

import java.util.ArrayList;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Suspend block that writes the captured list for the context. Its one caller passes kind 2: the
 * verification records.
 */
public final class SwitchFunction4 implements Function2 {
    public final int kind;
    public final Context context;
    public final ArrayList list;

    public SwitchFunction4(Context context, ArrayList list, int i) {
        this.kind = i;
        this.context = context;
        this.list = list;
    }

    @Override
    public final Object invoke(Object scopeArg, Object continuationArg) {
        return Verification.storeListToDb(context, list, (CoroutineScope) scopeArg, (Continuation) continuationArg);
    }
}
