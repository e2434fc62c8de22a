/*
 * Wraps salt bytes and rejects any array shorter than ARGON2_MIN_SALT_SIZE on construction.
 */
package d.argon2

@JvmInline
value class Salt(val value: ByteArray) {
    init {
        require(value.size.toUInt() in ARGON2_MIN_SALT_SIZE..UInt.MAX_VALUE) { "Invalid salt size: ${value.size} (expected: [${ARGON2_MIN_SALT_SIZE}, 2^${UInt.SIZE_BITS}))" }
    }
}
