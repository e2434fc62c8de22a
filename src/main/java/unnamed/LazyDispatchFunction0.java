/*
 * Packs twelve zero-argument computations into one Kotlin Function0, chosen by kind and applied to
 * the stored target. invoke casts the target to the type that kind needs and returns that call's
 * result unchanged. Kinds 0 to 10 return inside the switch, and every other kind goes on to the
 * View call after it.
 */
package unnamed;

import android.view.View;

import androidx.activity.ComponentActivity;

import app.providers.Api;

import app.cfg.Cfg;
import d.kargadan.Kargadan;
import d.nairud.Nairud;
import d.res.UI;

import garbage.nfs.Architecture;
import garbage.nfs.OperatingSystem;
import garbage.nfs.Patches;

import java.io.OutputStream;
import java.util.Set;

import kotlin.jvm.functions.Function0;
import kotlin.time.AbstractLongTimeSource;

public final class LazyDispatchFunction0 implements Function0 {
    public final int kind;
    /**
     * Its type depends on kind: an output stream for 5, a set for 10, a View for any kind outside
     * 0 to 10, and the named class for the rest.
     */
    public final Object target;

    public LazyDispatchFunction0(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                return AbstractLongTimeSource.a((AbstractLongTimeSource) target);

            case 1:
                return Api.getKeyPair((Api) target);

            case 2:
                return Architecture.toId((Architecture) target);

            case 3:
                return Cfg.lock_for((Cfg) target);

            case 4:
                return ComponentActivity.c((ComponentActivity) target);

            case 5:
                return Kargadan.Companion.sendNone((OutputStream) target);

            case 6:
                return Nairud.Blob.computeEncodedSize((Nairud.Blob) target);

            case 7:
                return Nairud.Number.computeEncodedSize((Nairud.Number) target);

            case 8:
                return Nairud.String.computeEncodedSize((Nairud.String) target);

            case 9:
                return OperatingSystem.toId((OperatingSystem) target);

            case 10:
                return Patches.TestInput.loadCertificates((Set) target);
        }
        // Reached for kind 11 and every other value outside 0 to 10, with the target treated as a
        // View.
        return ((UI.Companion) null).enableView((View) target);
    }
}
