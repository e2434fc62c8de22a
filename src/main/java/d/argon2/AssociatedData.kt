/*
 * Wraps the bytes passed to Argon2 as associated data.
 */
package d.argon2

@JvmInline
value class AssociatedData(val value: ByteArray) {
    init {
        require(value.size.toUInt() <= UInt.MAX_VALUE) { "Invalid associated data size: ${value.size} (expected: [0, 2^32))" }
    }
}
