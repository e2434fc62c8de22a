/*
 * Computes X448 public and shared keys through native functions, passing each 56-byte key as seven
 * little-endian 64-bit words. KeyPair packs bytes into words with form and calls a native maker
 * that returns a key handle. A zero handle is rejected; otherwise form_key_and_free unpacks the
 * key into bytes and releases the handle. The native library loads when the object is initialized,
 * which happens before any external call.
 */
package d.argon2

import java.security.SecureRandom

object X448 {
  const val SIZE_BYTES = 56
  const val SIZE_BITS = SIZE_BYTES * 8

  init {
    load_native_library()
  }

  /**
   * Holds key bytes; any array that is not exactly 56 bytes long is rejected.
   */
  @JvmInline
  value class Raw(val data: ByteArray) {
    init {
      require(data.size == SIZE_BYTES) {
        "Invalid key size: ${data.size} (expected: $SIZE_BYTES)"
      }
    }
  }

  @JvmStatic
  @JvmName("free_key")
  private external fun free_key(key: Long): Boolean

  /**
   * Returns one of the key's seven 64-bit words; form_key_and_free passes indexes 0 to 6.
   */
  @JvmStatic
  @JvmName("get_key_part")
  private external fun get_key_part(key: Long, index: Byte): ULong

  /**
   * Takes the private key words in order and returns a native key handle, which callers treat as a
   * failure when it is zero.
   */
  @JvmStatic
  @JvmName("make_public_key")
  private external fun make_public_key(
    n0: ULong,
    n1: ULong,
    n2: ULong,
    n3: ULong,
    n4: ULong,
    n5: ULong,
    n6: ULong
  ): Long

  @JvmStatic
  @JvmName("make_shared_key")
  private external fun make_shared_key(
    private_k0: ULong,
    private_k1: ULong,
    private_k2: ULong,
    private_k3: ULong,
    private_k4: ULong,
    private_k5: ULong,
    private_k6: ULong,
    public_k0: ULong,
    public_k1: ULong,
    public_k2: ULong,
    public_k3: ULong,
    public_k4: ULong,
    public_k5: ULong,
    public_k6: ULong
  ): Long

  // Copies the native key out in seven 8-byte little-endian parts, then frees the native handle.
  @JvmStatic
  private fun form_key_and_free(key: Long): Raw {
    try {
      var public_key = ByteArray(SIZE_BYTES)

      for (part in 0 until 7) {
        val chunk = get_key_part(key, part.toByte())
        val index_start = part * 8

        for (i in 0 until 8) {
          // Byte i of a word goes to offset part*8+i, so for part 1 and chunk 0x0201, byte 8 gets
          // 0x01 and byte 9 gets 0x02.
          public_key[index_start + i] = ((chunk shr (i * 8)) and 0xFFu).toByte()
        }
      }

      return Raw(data = public_key)
    } finally {
      // Runs even if unpacking throws, so the handle is released on every path once this method is
      // entered.
      free_key(key)
    }
  }

  /**
   * Only from_raw_private_key calls this constructor, so public_key is always the unpacked
   * make_public_key result for private_key.
   */
  class KeyPair private constructor(
    private val private_key: ByteArray,
    private val public_key: ByteArray
  ) {
    fun form_shared_key(
      public_key: Raw,
    ): Raw {
      return unsafe_form_shared_key(private_key, public_key.data)
    }

    /**
     * Returns a copy, so callers cannot alter the stored public bytes.
     */
    fun public_key() = Raw(data = public_key.clone())

    companion object {
      // Reads eight bytes starting at index as a little-endian ULong.
      @OptIn(ExperimentalUnsignedTypes::class)
      private fun form(raw: ByteArray, index: Int): ULong {
        // toULong sign-extends each byte, so the masks are needed: byte 0xFF at index+1 becomes
        // all ones and is shifted left by 8, and the mask keeps only 0xFF00.
        return (
          (raw[index + 0].toULong() and 0x0000_0000_0000_00FFUL) or
          (raw[index + 1].toULong() shl 8 and 0x0000_0000_0000_FF00UL) or
          (raw[index + 2].toULong() shl 16 and 0x0000_0000_00FF_0000UL) or
          (raw[index + 3].toULong() shl 24 and 0x0000_0000_FF00_0000UL) or
          (raw[index + 4].toULong() shl 32 and 0x0000_00FF_0000_0000UL) or
          (raw[index + 5].toULong() shl 40 and 0x0000_FF00_0000_0000UL) or
          (raw[index + 6].toULong() shl 48 and 0x00FF_0000_0000_0000UL) or
          (raw[index + 7].toULong() shl 56 and 0xFF00_0000_0000_0000UL)
        )
      }

      // Neither array's size is checked here; each must hold at least 56 bytes, or form reads past
      // its end and throws.
      @OptIn(ExperimentalUnsignedTypes::class)
      fun unsafe_form_shared_key(
        private_key: ByteArray,
        public_key: ByteArray,
      ): Raw {
        val shared_key = make_shared_key(
          private_k0 = form(private_key, 0),
          private_k1 = form(private_key, 8),
          private_k2 = form(private_key, 16),
          private_k3 = form(private_key, 24),
          private_k4 = form(private_key, 32),
          private_k5 = form(private_key, 40),
          private_k6 = form(private_key, 48),
          public_k0 = form(public_key, 0),
          public_k1 = form(public_key, 8),
          public_k2 = form(public_key, 16),
          public_k3 = form(public_key, 24),
          public_k4 = form(public_key, 32),
          public_k5 = form(public_key, 40),
          public_k6 = form(public_key, 48),
        )
        // A zero handle means native failure; checking first keeps zero from reaching
        // form_key_and_free.
        check(shared_key != 0L) { "Failed generating shared key" }
        return form_key_and_free(shared_key)
      }

      @OptIn(ExperimentalUnsignedTypes::class)
      fun from_raw_private_key(private_key: Raw): KeyPair {
        val key = make_public_key(
          n0 = form(private_key.data, 0),
          n1 = form(private_key.data, 8),
          n2 = form(private_key.data, 16),
          n3 = form(private_key.data, 24),
          n4 = form(private_key.data, 32),
          n5 = form(private_key.data, 40),
          n6 = form(private_key.data, 48)
        )
        check(key != 0L) { "Failed generating public key" }
        return form_key_and_free(key).let { public_key ->
          KeyPair(
            private_key = private_key.data,
            public_key = public_key.data
          )
        }
      }

      fun generate(): KeyPair {
        return try {
          // Any Throwable from the strong instance or from key derivation falls back to
          // SecureRandom.getSeed and a second attempt.
          SecureRandom.getInstanceStrong().generateSeed(SIZE_BYTES).let { private_raw_key ->
            from_raw_private_key(Raw(data = private_raw_key))
          }
        } catch (e: Throwable) {
          SecureRandom.getSeed(SIZE_BYTES).let { private_raw_key ->
            from_raw_private_key(Raw(data = private_raw_key))
          }
        }
      }
    }
  }
}
