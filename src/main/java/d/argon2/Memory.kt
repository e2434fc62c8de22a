/*
 * Normalizes a memory size given in KiB, MiB or GiB to a KiB count that fits in `UInt`.
 */
package d.argon2

sealed class Memory(kib: ULong) {
    private companion object {
        private const val N1024 = 1024uL
    }

    /**
     * For example, `MiB(64)` becomes 64 × 1024 = 65536 KiB.
     */
    data class MiB(val value: UInt) : Memory(value.toULong() * N1024)

    /**
     * The product is computed in `ULong`, so `GiB(4096)` yields 2^32 KiB without overflowing and
     * is then rejected by the check.
     */
    data class GiB(val value: UInt) : Memory(value.toULong() * N1024 * N1024)

    data class KiB(val value: UInt) : Memory(value.toULong())

    val kib: UInt

    init {
        require(kib > 0uL && kib < UInt.MAX_VALUE.toULong()) { "Invalid memory: $kib KiB (expected: [1, 2^32))" }
        this.kib = kib.toUInt()
    }
}
