/*
 * Maps an apksig signer record to an int through one of two ApkVerifier static calls, fixed by
 * kind at construction.
 */
package unnamed;

import com.android.apksig.ApkVerifier;
import com.android.apksig.internal.apk.ApkSigningBlockUtils;

import java.util.function.ToIntFunction;

public final class SignerInfoToIntFunction implements ToIntFunction {
    public final int kind;

    public SignerInfoToIntFunction(int i) {
        this.kind = i;
    }

    @Override
    public final int applyAsInt(Object object) {
        switch (this.kind) {
            case 0:
                return ApkVerifier.a((ApkSigningBlockUtils.Result.SignerInfo) object);
            default:
                // Any kind other than 0 expects an AdditionalAttribute, not a SignerInfo; other
                // input fails the cast.
                return ApkVerifier.Result.V3SchemeSignerInfo.a((ApkSigningBlockUtils.Result.SignerInfo.AdditionalAttribute) object);
        }
    }
}
