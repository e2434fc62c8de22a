/*
 * Turns a byte count into a readable amount with a binary unit. It divides by 1024 until the
 * amount is under 1024 or YiB is reached. fmt joins the amount and unit from fmt_as_parts with a
 * space, and the Unit enum's toString supplies the printed suffix.
 */
package d.kib

class K private constructor() {
	@Suppress("unused")
	enum class Unit {
		ONE_BYTE,
		BYTES,
		KIB,
		MIB,
		GIB,
		TIB,
		PIB,
		EIB,
		ZIB,
		YIB;

		override fun toString(): String = when (this) {
			ONE_BYTE -> "Byte"
			BYTES -> "Bytes"
			KIB -> "KiB"
			MIB -> "MiB"
			GIB -> "GiB"
			TIB -> "TiB"
			PIB -> "PiB"
			EIB -> "EiB"
			ZIB -> "ZiB"
			YIB -> "YiB"
		}
	}

	companion object {
		@Suppress("unused")
		const val KIB: Long = 1024
		const val MIB: Long = 1024 * KIB
		const val GIB: Long = 1024 * MIB
		const val TIB: Long = 1024 * GIB
		const val PIB: Long = 1024 * TIB
		const val EIB: Long = 1024 * PIB

		@Suppress("unused")
		const val ZIB: Double = 1024.0 * EIB

		@Suppress("unused")
		const val YIB: Double = 1024.0 * ZIB

		/**
		 * Format as "%.2f KiB", etc.
		 */
		fun fmt(bytes: Long): String {
			val (amount, unit) = fmt_as_parts(bytes)

			return "$amount $unit"
		}

		/**
		 * Tuple of formatted amount and unit.
		 */
		fun fmt_as_parts(bytes: Long, fmt: String? = null): Pair<String, Unit> {
			// 1 takes the singular "Byte"; 0 and negative counts fall into the Bytes case below.
			if (bytes == 1L) return Pair("$bytes", Unit.ONE_BYTE)

			if (bytes < KIB) return Pair("$bytes", Unit.BYTES)

			// Example: 1536 bytes gives 1.5, already under 1024, so the loop stops at once and the
			// result is 1.50 KiB.
			var amount = bytes / 1024.0
			var unit = Unit.KIB
			for (u in arrayOf(Unit.MIB, Unit.GIB, Unit.TIB, Unit.PIB, Unit.EIB, Unit.ZIB, Unit.YIB)) {
				if (amount < 1024.0) break
				amount /= 1024.0
				unit = u
			}

			return Pair(String.format(fmt ?: "%.2f", amount), unit)
		}
	}
}
