/*
 * Maps versions to and from Nairud integers by enum ordinal.
 */
package d.kargadan

import d.nairud.Nairud

enum class Version() {
	ONE,
	;

	companion object {
		@JvmStatic
		fun try_from_nairud(n: Nairud): Version {
			val as_int = n.as_int
			// Unknown integers throw RuntimeException; reordering constants changes encoded
			// values.
			return values().firstOrNull { it.ordinal == as_int } ?: throw RuntimeException("Unknown Version: $as_int")
		}
	}

	fun to_nairud(): Nairud = Nairud.from(ordinal)
}
