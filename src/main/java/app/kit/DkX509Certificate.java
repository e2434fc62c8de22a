package app.kit;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public final class DkX509Certificate {
    // ==========================================================================
    // CONSTRUCTORS
    // ==========================================================================

    private DkX509Certificate() {
    }// DkX509Certificate()

    // ==========================================================================
    // PUBLIC METHODS
    // ==========================================================================

    public static void verify(X509Certificate cert,
                              PublicKey key,
                              Provider sigProvider) throws CertificateException,
            NoSuchAlgorithmException,
            InvalidKeyException,
            SignatureException {
        cert.verify(key, sigProvider);
    }
}// DkX509Certificate
