/*
 * Static helpers for checksums, message digests and AES encryption in CFB8 mode without padding.
 * Every named-algorithm digest goes through one core method, which can hash repeatedly and return
 * either bytes or zero-padded lowercase hex; the fingerprint methods then put colons between hex
 * pairs. Encryption and decryption build a Cipher with getCipher, which fits the key to 32 bytes
 * with SHA-256 and the IV to 16 bytes with MD5, and stream data through it in memory. The Context
 * overloads take their key from the SHA-256 of the app's first signing certificate.
 */
package d.jrae;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.ThrowHelper;

public final class JrAE {
    private JrAE() {}

    public static final String LIB_NAME = "JR Android Encrypter";

    public static final String LIB_VERSION_NAME = "0.1.0";

    public static final String RELEASE_DATE = "April 2nd, 2020";

    public static final String UUID = "d9a18c5b-9c3d-4a9a-a985-5233f6186480";

    public static final String TAG = "JRAE_B5D107CF_0.1.0";

    /**
     * AES has a 16-byte block, and CFB8 needs an IV of that length; getCipher replaces an IV of
     * any other length with its MD5, which is also 16 bytes.
     */
    public static final int IV_LEN = 16;

    public static final int BASE2 = 2;
    public static final int BASE8 = 8;
    public static final int BASE10 = 10;
    public static final int BASE16 = 16;
    public static final int BASE32 = 32;
    public static final int BASE36 = 36;
    public static final int BASE64 = 64;

    public static final int DEFAULT_ITERATION_COUNT = 1;

    /**
     * A key of this length selects AES-256; getCipher uses a 32-byte key as given and replaces a
     * key of any other length with its SHA-256, which is also 32 bytes.
     */
    public static final int SECRET_KEY_LEN = 32;

    private static final int IO_BUFFER_SIZE = 8 * 1024;

    public static final String UTF8 = "UTF-8";

    /**
     * getValue holds the unsigned 32-bit checksum in the low bits of a long, so the result is
     * never negative.
     */
    public static final long crc32(final byte[] data) {
        final CRC32 crC32 = new CRC32();
        crC32.update(data);
        return crC32.getValue();
    }

    public static final String hexCrc32(final byte[] data) {
        // The result is padded to eight hex digits, so a checksum of 0xAB prints as 000000ab.
        return String.format("%08x", crc32(data));
    }

    public static final String hexDigestAsFingerprint(final String algorithm, final byte[] data) throws NoSuchAlgorithmException {
        return hexDigestAsFingerprint(algorithm, data, DEFAULT_ITERATION_COUNT);
    }

    public static final String hexDigestAsFingerprint(final String algorithm, final byte[] data, final int repetitions) throws NoSuchAlgorithmException {
        return formatHexDigestAsFingerprint(hexDigest(algorithm, data, repetitions));
    }

    public static final String hexDigestAsFingerprint(final MessageDigest messageDigest) {
        return formatHexDigestAsFingerprint(hexDigest(messageDigest));
    }

    public static final String formatHexDigestAsFingerprint(final CharSequence hexDigest) {
        final StringBuilder stringB = new StringBuilder(hexDigest);
        final int count = stringB.length() / 2;

        // Each inserted colon shifts later pairs one place right, so pair i starts at i*3-1. For
        // "abcdef", count is 3, which gives "ab:cdef" and then "ab:cd:ef"; an odd-length input
        // such as "abcde" becomes "ab:cde".
        for (int i = 1; i < count; i++) {
            stringB.insert(i * 3 - 1, ':');
        }

        return stringB.toString();
    }

    public static final String hexDigest(final String algorithm, final byte[] data) throws NoSuchAlgorithmException {
        return hexDigest(algorithm, data, DEFAULT_ITERATION_COUNT);
    }

    public static final String hexDigest(final String algorithm, final byte[] data, final int repetitions) throws NoSuchAlgorithmException {
        return (String) digest(algorithm, data, repetitions, true);
    }

    public static final String hexDigest(final MessageDigest messageDigest) {
        // digest() ends and resets the given MessageDigest, so its accumulated input is gone after
        // this call. The positive BigInteger and a width of two digits per digest byte keep
        // leading zero digits.
        return String.format("%0" + (messageDigest.getDigestLength() * 2) + 'x', new BigInteger(1, messageDigest.digest()));
    }

    public static final byte[] digest(final String algorithm, final byte[] data) throws NoSuchAlgorithmException {
        return digest(algorithm, data, DEFAULT_ITERATION_COUNT);
    }

    public static final byte[] digest(final String algorithm, final byte[] data, final int repetitions) throws NoSuchAlgorithmException {
        return (byte[]) digest(algorithm, data, repetitions, false);
    }

    /**
     * @param isHex if {@code true} a hex {@code String} is returned, else {@code byte[]}
     */
    public static final Object digest(final String algorithm, final byte[] data, final int repetitions, final boolean isHex) throws NoSuchAlgorithmException {
        MessageDigest messageDigest;

        messageDigest = MessageDigest.getInstance(algorithm);

        byte[] digested = data;

        // Each round hashes the previous round's output, so two repetitions give H(H(data)). With
        // zero or a negative count the loop never runs, and the input array itself is returned
        // unhashed.
        for (int i = 0; i < repetitions; i++) {
            messageDigest.update(digested);
            digested = messageDigest.digest();
        }

        if (isHex) {
            // For SHA-256 the format is %064x, which keeps leading zero bytes as "00".
            return String.format("%0" + (messageDigest.getDigestLength() * 2) + 'x',
                    new BigInteger(1, digested));
        }

        return digested;
    }

    public static final byte[] getFirstSignature(final Context context) throws RuntimeException {
        try {
            // The Context overloads derive their key from the bytes of the first signing
            // certificate only.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
        } catch (final PackageManager.NameNotFoundException nNFE) {
            ThrowHelper.throwWrapped(nNFE);
            return null;
        }
    }

    @Deprecated
    public static final byte[] encrypt(final Context context, final int repetitions, final byte[] iv, final byte[] data) throws RuntimeException {
        byte[] digest;

        try {
            // The key is the SHA-256 of the signing certificate, rehashed repetitions times; with
            // one or more rounds it is already 32 bytes, so getCipher uses it unchanged.
            digest = digest(SHA256, getFirstSignature(context), repetitions);
        } catch (final NoSuchAlgorithmException nSAE) {
            ThrowHelper.throwWrapped(nSAE);
            return null;
        }

        return encrypt(digest, iv, data);
    }

    public static final byte[] encrypt(final byte[] digest, final byte[] iv, final byte[] data) throws RuntimeException {
        byte[] encryptedData;

        try {
            final ByteArrayOutputStream byteOS = new ByteArrayOutputStream();

            try	{
                final OutputStream outputS = new CipherOutputStream(byteOS, getCipher(Cipher.ENCRYPT_MODE, digest, iv));

                try {
                    outputS.write(data);
                } finally {
                    // Closing the stream finishes the cipher before toByteArray reads the result.
                    // It also closes byteOS, which still works afterwards because closing a
                    // ByteArrayOutputStream has no effect. With CFB8 and no padding, the output is
                    // exactly as long as data.
                    outputS.close();
                }

                encryptedData = byteOS.toByteArray();
            } finally {
                byteOS.close();
            }
        } catch (final Throwable t) {
            // Any failure, including one from getCipher, is passed to throwWrapped; the null
            // return is reached only if that call returns normally.
            ThrowHelper.throwWrapped(t);
            return null;
        }

        return encryptedData;
    }

    @Deprecated
    public static final byte[] decrypt(final Context context, final int repetitions, final byte[] iv, final byte[] data, final byte[] dataDigest) throws RuntimeException {
        byte[] digest;

        try {
            digest = digest(SHA256, getFirstSignature(context), repetitions);
        } catch (final NoSuchAlgorithmException nSAE) {
            ThrowHelper.throwWrapped(nSAE);
            return null;
        }

        return decrypt(digest, iv, data, dataDigest);
    }

    /**
     * @param dataDigest if {@code null} hashing is not verified
     */
    public static final byte[] decrypt(final byte[] key, final byte[] iv, final byte[] data, final byte[] dataDigest) throws RuntimeException {
        // The cipher is built before the try, so failures in getCipher are not caught by the
        // IOException or NoSuchAlgorithmException handlers below.
        final InputStream inputS = new CipherInputStream(new ByteArrayInputStream(data), getCipher(Cipher.DECRYPT_MODE, key, iv));
        byte[] decryptedData = null;

        try {
            try {
                final ByteArrayOutputStream byteOS = new ByteArrayOutputStream();

                try {
                    // The check digest is SHA-1 over the decrypted plaintext, so dataDigest must
                    // be those 20 bytes and not a hash of the ciphertext.
                    final MessageDigest md = MessageDigest.getInstance(SHA1);
                    int read;
                    final byte[] buffer = new byte[IO_BUFFER_SIZE];

                    // Each 8 KiB chunk goes both to the output buffer and to the hash, so the
                    // plaintext is read once.
                    while (true) {
                        read = inputS.read(buffer);

                        if (read < 0) {
                            break;
                        }

                        byteOS.write(buffer, 0, read);
                        md.update(buffer, 0, read);
                    }

                    // A null dataDigest skips the check. Otherwise any mismatch, including a
                    // digest of another length, makes the method return null instead of the
                    // plaintext.
                    decryptedData = (dataDigest != null ? !Arrays.equals(md.digest(), dataDigest) : false) ? null : byteOS.toByteArray();
                } finally {
                    byteOS.close();
                }
            } finally {
                inputS.close();
            }
        } catch (final IOException iOE) {
            ThrowHelper.throwWrapped(iOE);
            return null;
        } catch (final NoSuchAlgorithmException nSAE) {
            ThrowHelper.throwWrapped(nSAE);
            return null;
        }

        return decryptedData;
    }

    /**
     * @param repetitions if less than {@code 0} repetitions are
     *                    not performed
     */
    public static final Cipher getCipher(final Context context, final int decryptOrEncryptMode, final int repetitions, final byte[] iv) throws RuntimeException {
        byte[] digest;

        try {
            digest = digest(SHA256, getFirstSignature(context), repetitions);
        } catch (final NoSuchAlgorithmException nSAE) {
            ThrowHelper.throwWrapped(nSAE);
            return null;
        }

        return getCipher(decryptOrEncryptMode, digest, iv);
    }

    public static final Cipher getCipher(final int decryptOrEncryptMode, final byte[] key, final byte[] iv) throws RuntimeException {
        Cipher cipher;

        try {
            // AES in CFB8 with NoPadding works as a stream cipher, so it accepts input of any
            // length.
            cipher = Cipher.getInstance(TRANSFORMATION);
        } catch (final NoSuchAlgorithmException nSAE) {
            ThrowHelper.throwWrapped(nSAE);
            return null;
        } catch (final NoSuchPaddingException nSPE) {
            ThrowHelper.throwWrapped(nSPE);
            return null;
        }

        SecretKeySpec secretKeySpec;

        try {
            // A 20-byte key, for example, is replaced by its single SHA-256, while a 32-byte key
            // is not hashed.
            secretKeySpec = new SecretKeySpec((key.length == SECRET_KEY_LEN ? key : digest(SHA256, key)), SECRET_KEY_SPEC_ALGORITHM);
        } catch (final NoSuchAlgorithmException nSAE) {
            ThrowHelper.throwWrapped(nSAE);
            return null;
        }

        // an initialization vector (IV)
        try {
            // A 16-byte IV is used as given, and any other length, empty included, is replaced by
            // its MD5. Encrypting and decrypting therefore need the same iv bytes to get the same
            // IV.
            cipher.init(decryptOrEncryptMode, secretKeySpec, new IvParameterSpec((iv.length == IV_LEN) ? iv : digest(MD5, iv)));
        } catch (final InvalidKeyException iKE) {
            ThrowHelper.throwWrapped(iKE);
            return null;
        } catch (final InvalidAlgorithmParameterException iAPE) {
            ThrowHelper.throwWrapped(iAPE);
            return null;
        } catch (final NoSuchAlgorithmException nSAE) {
            ThrowHelper.throwWrapped(nSAE);
            return null;
        }

        return cipher;
    }

    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA-1";
    public static final String SHA256 = "SHA-256";

    public static final String SHA384 = "SHA-384";
    public static final String SHA512 = "SHA-512";

    public static final String SHA3_224 = "SHA3-224";
    public static final String SHA3_256 = "SHA3-256";
    public static final String SHA3_384 = "SHA3-384";
    public static final String SHA3_512 = "SHA3-512";

    private static final String SECRET_KEY_SPEC_ALGORITHM = "AES";

    // AES === 128 bit block
    private static final String TRANSFORMATION = SECRET_KEY_SPEC_ALGORITHM + '/' + "CFB8" + '/' + "NoPadding";
}
