/*
 * Wraps an Argon2 tag length, accepting only 4 up to 2^24 exclusive.
 */
package d.argon2

@JvmInline
value class TagLen(val value: UInt) {
  init {
    require(value >= 4u && value < (1u shl 24)) {
      "Invalid tag length: $value (expected: [4, 2^24))"
    }
  }
}
