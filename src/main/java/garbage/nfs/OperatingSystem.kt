/*
 * Identifies an operating system by its lowercased constant name when encoding to and decoding
 * from a Nairud string.
 */
package garbage.nfs

import d.nairud.Nairud

enum class OperatingSystem {
    LINUX;

    val id: String by lazy {
        this.name.lowercase()
    }

    companion object {
        fun try_from_nairud(n: Nairud): OperatingSystem {
            val id = n.as_str

            // Matching is exact: only "linux" maps to LINUX, so "Linux" or any other text throws
            // IllegalArgumentException.
            val system = OperatingSystem.values().find {
                it.id == id
            } ?: throw IllegalArgumentException("Unknown operating-system: " + id)

            return system
        }
    }

    fun to_nairud(): Nairud {
        return Nairud.from(this.id)
    }
}
