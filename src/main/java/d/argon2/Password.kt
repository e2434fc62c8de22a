package d.argon2

/** The password bytes to hash; its size must fit in an unsigned 32-bit integer. */
@JvmInline value class Password(val value: ByteArray) {init {require(value.size.toUInt() <= UInt.MAX_VALUE) {"Invalid password size: ${value.size} (expected: [0, 2^32))"}}}
