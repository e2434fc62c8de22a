/*
 * Wraps an Argon2 lane count, accepting only 1 through 2^24 − 1.
 */
package d.argon2

@JvmInline
value class Lanes(val value: UInt) {
    init {
        // 16777216 = 2^24
        require(value > 0u && value < 16777216u) { "Invalid lanes: $value (expected: [1, 2^24))" }
    }
}
