/*
 * Supplies a javax.crypto Cipher chosen by either an int or a String argument.
 */
package d.alvovik;

import javax.crypto.Cipher;

/**
 * Provides decrypter ciphers.
 */
public interface DecrypterCipherProvider {
  Cipher getDecrypterCipher(int dominantDigest);

  Cipher getDecrypterCipher(String displayName);
}
