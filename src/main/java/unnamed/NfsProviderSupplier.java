/*
 * Defers one of three NfsProvider factory calls behind a Kotlin Function0, all using the same
 * stored provider. Kind 0 calls createClient, kind 1 calls createMount, and any other value calls
 * createSession.
 */
package unnamed;

import garbage.nfs.NfsProvider;

import kotlin.jvm.functions.Function0;

public final class NfsProviderSupplier implements Function0 {
    public final int kind;
    public final NfsProvider provider;

    public NfsProviderSupplier(NfsProvider provider, int kind) {
        this.kind = kind;
        this.provider = provider;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        NfsProvider provider = this.provider;
        switch (kind) {
            case 0:
                return NfsProvider.createClient(provider);

            case 1:
                return NfsProvider.createMount(provider);
        }
        return NfsProvider.createSession(provider);
    }
}
