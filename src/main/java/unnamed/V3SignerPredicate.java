/*
 * Exposes a static apksig V3 signer-info check as an IntPredicate, passing the int straight
 * through.
 */
package unnamed;

import com.android.apksig.ApkVerifier;

import java.util.function.IntPredicate;

public final class V3SignerPredicate implements IntPredicate {
    public V3SignerPredicate() {
    }

    @Override
    public final boolean test(int i) {
        return ApkVerifier.Result.V3SchemeSignerInfo.b(i);
    }
}
