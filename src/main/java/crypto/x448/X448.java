/*
 * Computes X448 public keys and shared keys through native routines. Each 56-byte key is split
 * into seven little-endian longs and passed to a native call, which returns a handle to its
 * result, or 0 on failure. form_key_and_free reads that result back as 56 bytes and releases the
 * handle. The static initializer must load the native library before any native call runs.
 */
package crypto.x448;

import android.os.Build;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Arrays;

public final class X448 {

  public static native void debug(final boolean secrets);

  @SuppressWarnings("unused")
  public static native long version();

  @SuppressWarnings("JniMissingFunction")
  private static native long make_shared_key(
      final long a0, final long a1, final long a2, final long a3,
      final long a4, final long a5, final long a6, final long b0,
      final long b1, final long b2, final long b3, final long b4,
      final long b5, final long b6
  );

  @SuppressWarnings("JniMissingFunction")
  private static native long make_public_key(
      final long a0, final long a1, final long a2, final long a3,
      final long a4, final long a5, final long a6
  );

  @SuppressWarnings("JniMissingFunction")
  private static native long get_key_part(final long key, final byte offset);

  @SuppressWarnings("JniMissingFunction")
  private static native boolean free_key(final long key);

  /**
   * SIZE counts bits (56 × 8 = 448) and SIZE_BYTES counts bytes; both describe the same 56-byte
   * key length.
   */
  public static final int SIZE = 56 * Byte.SIZE;
  public static final int SIZE_BYTES = 56;
  private static final String TAG;

  static {
    System.loadLibrary("x448_dick");
    // TAG calls the native version(), so it can only be set after loadLibrary has succeeded.
    TAG = "x448::" + version();
  }

  private X448() { }

  private interface Lock<T> {
    T run(final byte offset);
  }

  /**
   * Copies a native result handle into 56 bytes: part i fills bytes 8i to 8i+7, low byte first, so
   * part 0 = 0x0201 gives bytes[0] = 1 and bytes[1] = 2. The finally block frees the handle even
   * if reading a part throws.
   */
  private static byte[] form_key_and_free(final long key) {
    try {
      final byte[] bytes = new byte[SIZE / Byte.SIZE];

      for (byte i = 0; i < SIZE_BYTES / Long.BYTES; i++) {
        final long k_part = get_key_part(key, i);
        final int offs = i * Long.BYTES;
        for (int j = 0; j < Long.BYTES; ++j)
          bytes[offs + j] = (byte) ((k_part >> (j * Byte.SIZE)) & 0xffL);
      }

      return bytes;
    } finally {
      free_key(key);
    }
  }

  @SuppressWarnings("unused")
  public static final class KeyPair {
    public static KeyPair generate() {
      // getInstanceStrong exists only from API 26 (O). Any failure there is logged, and generation
      // falls back to the static SecureRandom.getSeed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
          final SecureRandom secure_random
              = SecureRandom.getInstanceStrong();

          final byte[] random_seed = secure_random.generateSeed(SIZE_BYTES);

          return from_raw_private_key(random_seed);
        } catch (final Throwable e) {
          Log.e(TAG, e.getMessage(), e);
        }
      }

      return from_raw_private_key(SecureRandom.getSeed(SIZE_BYTES));
    }

    /**
     * The private key must be exactly 56 bytes, otherwise a RuntimeException is thrown. A zero
     * handle from make_public_key is also reported as a RuntimeException.
     */
    public static KeyPair from_raw_private_key(final byte[] private_key) {
      if (private_key.length != SIZE_BYTES)
        throw new RuntimeException("Invalid private key size: " + private_key.length);

      final long key = make_public_key(
          form(private_key, 0 * Long.BYTES),
          form(private_key, 1 * Long.BYTES),
          form(private_key, 2 * Long.BYTES),
          form(private_key, 3 * Long.BYTES),
          form(private_key, 4 * Long.BYTES),
          form(private_key, 5 * Long.BYTES),
          form(private_key, 6 * Long.BYTES)
      );

      if (key == 0)
        throw new RuntimeException("Failed generating public key");

      return new KeyPair(private_key, form_key_and_free(key));
    }

    /**
     * There is no length check here, so a key shorter than 56 bytes makes form throw
     * ArrayIndexOutOfBoundsException before any native call.
     */
    public static byte[] unsafe_form_shared_key(final byte[] private_key, final byte[] public_key) {
      final long key = make_shared_key(
          form(private_key, 0 * Long.BYTES),
          form(private_key, 1 * Long.BYTES),
          form(private_key, 2 * Long.BYTES),
          form(private_key, 3 * Long.BYTES),
          form(private_key, 4 * Long.BYTES),
          form(private_key, 5 * Long.BYTES),
          form(private_key, 6 * Long.BYTES),

          form(public_key, 0 * Long.BYTES),
          form(public_key, 1 * Long.BYTES),
          form(public_key, 2 * Long.BYTES),
          form(public_key, 3 * Long.BYTES),
          form(public_key, 4 * Long.BYTES),
          form(public_key, 5 * Long.BYTES),
          form(public_key, 6 * Long.BYTES)
      );

      if (key == 0)
        throw new RuntimeException("Failed generating shared key");

      return form_key_and_free(key);
    }

    /**
     * Reads 8 bytes starting at index as a little-endian long. Each mask strips the sign extension
     * from the byte cast: byte 0xFF at index+1 becomes -1L, shifts to ...FF00, and is masked down
     * to 0xFF00.
     */
    private static long form(final byte[] bytes, final int index) {
      return (bytes[index] & 0xFFL)
          | (((long) bytes[index + 1] << 8) & 0xFF00L)
          | (((long) bytes[index + 2] << 16) & 0xFF0000L)
          | (((long) bytes[index + 3] << 24) & 0xFF000000L)

          | (((long) bytes[index + 4] << 32) & 0xFF00000000L)
          | (((long) bytes[index + 5] << 40) & 0xFF0000000000L)
          | (((long) bytes[index + 6] << 48) & 0xFF000000000000L)
          | (((long) bytes[index + 7] << 56) & 0xFF00000000000000L);
    }

    /**
     * private_key holds the array passed to from_raw_private_key by reference. public_key is the
     * fresh array built by form_key_and_free.
     */
    private final byte[] private_key, public_key;

    private KeyPair(final byte[] private_key, final byte[] public_key) {
      this.private_key = private_key;
      this.public_key = public_key;
    }

    /**
     * Returns a copy, so callers cannot change the stored public key.
     */
    public byte[] public_key() {
      return Arrays.copyOf(public_key, public_key.length);
    }

    /**
     * Combines this pair's private key with the peer's 56-byte public key.
     */
    public byte[] form_shared_key(final byte[] public_key) {
      return unsafe_form_shared_key(this.private_key, public_key);
    }
  }
}
