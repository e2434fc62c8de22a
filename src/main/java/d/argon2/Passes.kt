package d.argon2

/** The "passes" (also known as "number of iterations") denotes the number of times `Argon2` iterates over its memory.
  * - Must be on the interval `[1, 2^32)`. */
@JvmInline value class Passes(val value: UInt) {
  /**
   * UInt already excludes negatives, so zero is the only value to reject.
   */
  init {require(value > 0u) {"Invalid passes: $value (expected: [1, 2^32))"}}
}
