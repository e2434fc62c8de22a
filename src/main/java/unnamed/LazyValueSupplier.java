/*
 * Packs fourteen zero-argument producers into one Function0, chosen by the index given at
 * construction, each returning whatever its target call yields. invoke makes the call again every
 * time; nothing here caches a result, so any once-only behavior depends on the targets or on the
 * code that holds this supplier.
 */
package unnamed;

import app.server.Server;

import d.argon2.MainKt;
import d.kargadan.PublicKey;
import d.nairud.Nairud;
import d.nairud.NairudKt;
import d.zeros.Zeros;
import codec.zstd.Zstd;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.channels.ProduceKt;
import kotlinx.coroutines.intrinsics.OnceScope;

public final class LazyValueSupplier implements Function0 {
    /**
     * Indexes 0 to 12 have their own branches; any other value runs the Zstd build-tag call.
     */
    public final int index;

    public LazyValueSupplier(int i) {
        this.index = i;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                return Nairud.Blob.lazyTypeUrl();
            case 1:
                return Nairud.Blob.pow31();
            case 2:
                return NairudKt.versionLazy();
            case 3:
                return NairudKt.buildTagLazy();
            case 4:
                return OnceScope.a();
            case 5:
                return ProduceKt.a();
            case 6:
                return PublicKey.trustedKeysCache();
            case 7:
                return Server.trustedPublicKeys();
            case 8:
                return Zeros.lazyTypeUrl();
            case 9:
                return Zeros.buildTag();
            case 10:
                return MainKt.versionLine();
            case 11:
                return MainKt.buildTag();
            case 12:
                return Zstd.versionLazy();
            default:
                return Zstd.buildTagLazy();
        }
    }
}
