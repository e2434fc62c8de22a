/*
 * Serves raw resources through the ShareProvider base and supplies a decrypting cipher for each
 * resource id that has a registered IV. A static table maps resource ids to IVs and is filled once
 * when the class loads. onCreate installs an anonymous cipher provider on the base class. That
 * provider looks up the IV for an id and asks JrAE for a cipher in decrypt mode. Ids without an
 * IV, and every lookup by file path, yield null. Both openAssetFile overrides only delegate to the
 * base class.
 */
package app.providers;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.SparseArray;

import app.R;

import d.alvovik.DecrypterCipherProvider;
import d.alvovik.ShareProvider;
import d.jrae.JrAE;

import java.io.FileNotFoundException;

import javax.crypto.Cipher;

public class XFilesProvider extends ShareProvider {
    private static final String CLASSNAME = "app.providers.XFilesProvider";

    /**
     * Keyed by raw resource id. It is written only in the static block below, and the cipher
     * provider reads it through getResIdToIvs.
     */
    private static final SparseArray<byte[]> MAP_RES_IDS_TO_IVS = new SparseArray<>();

    static {
        // Do NOT change these bytes
        // unless you know exactly what you are doing !
        final byte[] iv_JrAE__613ea970 = new byte[]{0x04, (byte) 0xac, 0x76, (byte) 0xc5,
                (byte) 0xe0, (byte) 0xc8, (byte) 0x9f, 0x5f,
                (byte) 0xdd, (byte) 0xf6, (byte) 0xbb, (byte) 0x81,
                (byte) 0x99, (byte) 0xd9, (byte) 0xc8, 0x43};

        final SparseArray<byte[]> s = MAP_RES_IDS_TO_IVS;

        s.put(R.raw.jrae__apk_signer__1_8_5__jar, iv_JrAE__613ea970);
    }

    /**
     * Returns the live table itself with a raw type, so callers see the same map the decrypter
     * reads; this raw type is why the lookup below casts to byte[].
     */
    public static SparseArray getResIdToIvs() {
        return MAP_RES_IDS_TO_IVS;
    }

    private final DecrypterCipherProvider decrypterCipherProvider = new DecrypterCipherProvider() {
        @Override
        public Cipher getDecrypterCipher(int resId) {
            final byte[] iv = (byte[]) getResIdToIvs().get(resId);
            // An unregistered resource id gives a null cipher rather than an exception.
            if (iv == null) {
                return null;
            }

            // Uses this provider's own context, so it needs the provider to be attached; the IV
            // passed in is the one registered for resId.
            return JrAE.getCipher(XFilesProvider.this.getContext(), Cipher.DECRYPT_MODE, 1, iv);
        }

        @Override
        public Cipher getDecrypterCipher(String file_path) {
            // Not implemented.
            return null;
        }
    };

    @Override
    public boolean onCreate() {
        super.onCreate();
        // Each provider instance installs its own anonymous provider, because that provider reads
        // this instance's context when building a cipher.
        setDecrypterCipherProvider(decrypterCipherProvider);
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        return super.openAssetFile(uri, mode);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        return super.openAssetFile(uri, mode, signal);
    }


}
