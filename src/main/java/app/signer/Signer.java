package app.signer;

import android.content.Context;
import android.net.Uri;

import com.android.apksig.ApkSigner;

import java.util.List;

/**
 * Every failure in sign surfaces as a Throwable, so callers must catch Throwable, not only
 * Exception.
 */
public interface Signer
{
    /**
     * Sign a resource with the specified signers.
     *
     * @param signers signers.
     *     No {@code null} check will be performed.
     * @param inputUri the input file.
     *     No {@code null} check will be performed.
     * @param outputUri the output file.
     *     No {@code null} check will be performed.
     */
    public void sign(Context context, List<ApkSigner.SignerConfig> signers, Uri inputUri, Uri outputUri) throws Throwable;
}
