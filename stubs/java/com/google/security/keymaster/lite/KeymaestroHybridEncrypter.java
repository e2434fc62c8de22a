// Stand-in for com.google.security.keymaster.lite.KeymaestroHybridEncrypter (the encrypter that
// app.kit.AppBundle exports keys with); the real library is not served here. Written from its
// caller, with only the members it calls.
package com.google.security.keymaster.lite;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hybrid encryption to an EC public key (X.509 SubjectPublicKeyInfo bytes): an ephemeral ECDH
 * agreement on the key's curve, HKDF-SHA256 to an AES-256 key, AES-GCM. Output: the ephemeral
 * public key's length (4 bytes, big-endian), the ephemeral public key (X.509), the 12-byte nonce,
 * the ciphertext with its tag.
 */
public final class KeymaestroHybridEncrypter {

    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final ECPublicKey public_key;

    /** Throws when the bytes do not encode an EC public key. */
    public KeymaestroHybridEncrypter(final byte[] public_key) throws GeneralSecurityException {
        this.public_key = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(public_key));
    }

    public byte[] encrypt(final byte[] plaintext) throws GeneralSecurityException {
        final SecureRandom random = new SecureRandom();
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(public_key.getParams(), random);
        final KeyPair ephemeral = generator.generateKeyPair();

        final KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(ephemeral.getPrivate());
        agreement.doPhase(public_key, true);
        final byte[] shared_secret = agreement.generateSecret();

        final byte[] ephemeral_encoded = ephemeral.getPublic().getEncoded();
        final byte[] aes_key = new byte[32];
        final HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        hkdf.init(new HKDFParameters(shared_secret, null, ephemeral_encoded));
        hkdf.generateBytes(aes_key, 0, aes_key.length);

        final byte[] nonce = new byte[NONCE_LENGTH];
        random.nextBytes(nonce);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes_key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        final byte[] ciphertext = cipher.doFinal(plaintext);

        return ByteBuffer.allocate(4 + ephemeral_encoded.length + NONCE_LENGTH + ciphertext.length)
                .putInt(ephemeral_encoded.length)
                .put(ephemeral_encoded)
                .put(nonce)
                .put(ciphertext)
                .array();
    }
}
