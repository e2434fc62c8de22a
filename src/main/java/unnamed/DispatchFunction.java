/*
 * Packs twenty-nine unrelated one-argument functions into one Function1 class, picked by the kind
 * code given at construction. invoke casts its argument to the type that branch expects and
 * returns that call's result as an Object, so a caller must pair each code with the matching
 * input: Nairud values, coroutine context elements, characters or input streams. A wrong pairing
 * fails with ClassCastException before the target runs.
 */
package unnamed;

import d.ass.App;
import app.cfg.Cfg;
import d.belmenia.ProcessedPurchaseStore;
import d.belmenia.PurchaseRecord;
import d.kargadan.Key;
import d.kargadan.MainKt;
import d.kargadan.PublicKey;
import d.nairud.Nairud;
import d.zeros.Zeros;

import garbage.nfs.AppFile;
import garbage.nfs.Patches;
import garbage.nfs.Response;

import java.io.InputStream;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.time.InstantKt;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.debug.internal.DebugProbesImpl;
import kotlinx.coroutines.intrinsics.OnceScope;

public final class DispatchFunction implements Function1 {
    /**
     * Codes 0 to 27 have their own branches; every other value, including negatives, reaches the
     * stream-reading default.
     */
    public final int kind;

    public DispatchFunction(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object p1) {
        // Codes are positional, so inserting a branch renumbers every later one and changes what
        // existing instances holding those codes run.
        switch (this.kind) {
            case 0:
                // Branches 0 and 1 both read a Nairud through App.Database.Companion and return
                // the result with no further conversion.
                return App.Database.Companion.parseApps((Nairud) p1);
            case 1:
                return App.Database.Companion.parseMakeTime((Nairud) p1);
            case 2:
                return ((AppFile.Companion) null).nairudToString((Nairud) p1);
            case 3:
                return Cfg.long_of((Nairud) p1);
            case 4:
                return ((CoroutineDispatcher.Key) null).a((CoroutineContext.Element) p1);
            case 5:
                return DebugProbesImpl.b((DebugProbesImpl.CoroutineOwner) p1);
            case 6:
                return ((ExecutorCoroutineDispatcher.Key) null).a((CoroutineContext.Element) p1);
            case 7:
                return InstantKt.b((Character) p1);
            case 8:
                return InstantKt.e((Character) p1);
            case 9:
                return InstantKt.c((Character) p1);
            case 10:
                return InstantKt.a((Character) p1);
            case 11:
                return InstantKt.f((Character) p1);
            case 12:
                return InstantKt.d((Character) p1);
            case 13:
                return ((Key.Companion) null).decodeKeyStreamPair((InputStream) p1);
            case 14:
                return ((Key.Companion) null).stringFromNairud((Nairud) p1);
            case 15:
                // Cases 15 to 19 call same-named versionLine functions from five different
                // packages; only the qualified names keep them apart, so changing an import would
                // silently retarget case 15.
                return MainKt.versionLine((InputStream) p1);
            case 16:
                return d.pipes.MainKt.versionLine((InputStream) p1);
            case 17:
                return fuck.io.MainKt.versionLine((InputStream) p1);
            case 18:
                return d.belmenia.MainKt.versionLine((InputStream) p1);
            case 19:
                return d.old_apk_signer_api.MainKt.versionLine((InputStream) p1);
            case 20:
                return OnceScope.b((InputStream) p1);
            case 21:
                return OnceScope.Companion.a((InputStream) p1);
            case 22:
                return ((Patches.Companion) null).decodeRaw((InputStream) p1);
            case 23:
                return ProcessedPurchaseStore.parsePurchaseTokens((Nairud) p1);
            case 24:
                return PublicKey.Companion.decodeTrustedStream((InputStream) p1);
            case 25:
                return ((PurchaseRecord.Companion) null).readToken((Nairud) p1);
            case 26:
                return ((Response.Companion) null).getAsString((Nairud) p1);
            case 27:
                return ((d.old_apk_signer_api.Response.Companion) null).asString((Nairud) p1);
            default:
                return Zeros.vline((InputStream) p1);
        }
    }
}
