package garbage.nfs

import d.nairud.Nairud

enum class Architecture {
    JVM;

    val id: String by lazy {
        this.name.lowercase()
    }

    companion object {
        fun try_from_nairud(n: Nairud): Architecture {
            val id = n.as_str

            return Architecture.values().find {
                it.id == id
            } ?: throw IllegalArgumentException("Unknown architecture: " + id)
        }
    }

    fun to_nairud(): Nairud {
        return Nairud.from(this.id)
    }
}
