/*
 * Wraps raw secret key bytes, checking their size on construction.
 */
package d.argon2

@JvmInline
value class SecretKey(val value: ByteArray) {
  init {
    require(value.size.toUInt() <= UInt.MAX_VALUE) {
      "Invalid secret key size: ${value.size} (expected: [0, 2^32))"
    }
  }
}
