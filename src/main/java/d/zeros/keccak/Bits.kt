package d.zeros.keccak

/**
 * Keccak-f state width b in bits, always 25 lanes × w; w = 2^ℓ, so B1600 has 64-bit lanes (ℓ = 6,
 * 25 × 64 = 1600).
 */
enum class Bits(internal val bits: Int) {

    B25(25),
    B50(50),
    B100(100),
    B200(200),
    B400(400),
    B800(800),
    B1600(1600);

    /**
     * Keccak ℓ: the base-2 logarithm of the lane width.
     */
    internal fun l(): Int {
        return when (this) {
            B25 -> 0
            B50 -> 1
            B100 -> 2
            B200 -> 3
            B400 -> 4
            B800 -> 5
            B1600 -> 6
        }
    }

    /**
     * Keccak w: the lane width in bits.
     */
    internal fun w(): Int {
        return when (this) {
            B25 -> 1
            B50 -> 2
            B100 -> 4
            B200 -> 8
            B400 -> 16
            B800 -> 32
            B1600 -> 64
        }
    }

}
