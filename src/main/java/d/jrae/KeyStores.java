/*
 * Names KeyStore types and builds, on first use, a read-only set of the types listed as supported.
 * The set is shared through an AtomicReference, so concurrent callers get the same instance.
 */
package d.jrae;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Constants and utility methods related to {@link java.security.KeyStore}s.
 */
public final class KeyStores {
    private KeyStores() {}

    public static final String TYPE_ANDROID_CA_STORE = "AndroidCAStore";

    public static final String TYPE_ANDROID_KEY_STORE = "AndroidKeyStore";

    public static final String TYPE_BKS = "BKS";
    public static final String TYPE_BOUNCY_CASTLE = "BouncyCastle";

    @Deprecated
    public static final String TYPE_BCPKCS12 = "BCPKCS12";

    public static final String TYPE_PKCS12 = "PKCS12";

    @Deprecated
    public static final String TYPE_PKCS12_DEF = "PKCS12-DEF";

    /**
     * Stays null until the first getSupportedTypes call publishes the set.
     */
    private static final AtomicReference<Set<String>> SUPPORTED_TYPES = new AtomicReference<>();

    public static Set<String> getSupportedTypes() {
        Set<String> supportedTypes = SUPPORTED_TYPES.get();

        if (supportedTypes != null) {
            return supportedTypes;
        }

        final Set<String> hashS = new HashSet<>();

        hashS.add(TYPE_ANDROID_CA_STORE);
        hashS.add(TYPE_ANDROID_KEY_STORE);
        hashS.add(TYPE_BKS);
        hashS.add(TYPE_BOUNCY_CASTLE);
        hashS.add(TYPE_PKCS12);

        final Set<String> unmodifiable = Collections.unmodifiableSet(hashS);

        // compareAndSet succeeds only for the first thread to publish; a thread that loses sees
        // the stored set and breaks. Either way every caller returns that one stored set. The
        // deprecated types are left out of it.
        while (true) {

            if (SUPPORTED_TYPES.compareAndSet(null, unmodifiable)) {
                break;
            } else if (SUPPORTED_TYPES.get() != null) {
                break;
            }
        }

        return SUPPORTED_TYPES.get();
    }
}
