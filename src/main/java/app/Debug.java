/*
 * Collects SHAKE128 digests of the app's signing certificates into a static set and later checks
 * whether one fixed digest is among them. hash_signatures must run first, as App.onCreate does.
 * Until then is_release_mode returns false.
 */
package app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import apa.keccak.Keccak;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class Debug {

    private static final String ID = "Debug";

    private static final Set<SigHash> SIG_HASHES = new HashSet<>(2);

    private Debug() {
    }

    /**
     * Wrapping the array makes set lookups compare byte contents, because a raw byte[] key would
     * only match the same array object.
     */
    private static final class SigHash {
        private final byte[] hash;

        private SigHash(final byte[] h) {
            hash = h;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof SigHash) {
                return Arrays.equals(hash, ((SigHash) obj).hash);
            } else return false;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(hash);
        }
    }

    /**
     * A null or empty signature array adds nothing, and lookup errors are only logged, so in both
     * cases is_release_mode later returns false.
     */
    protected static void hash_signatures(final Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                for (final Signature signature : packageInfo.signatures) {
                    final SigHash hash = new SigHash(Keccak.shake128(signature.toByteArray()));
                    SIG_HASHES.add(hash);
                }
            }
        } catch (final Throwable t) {
            Log.e(App.TAG, t.getMessage(), t);
        }
    }

    public static boolean is_release_mode() {
        // Arrays.equals needs the same length and the same bytes, so only a matching 16-byte
        // digest counts.
        return SIG_HASHES.contains(new SigHash(new byte[]{-50, -49, -25, -63, 9, -108, 36, 44,
                -48, -63, -115, -63, 87, -40, -53, -125}));
    }
}
