/*
 * Maps a raw value returned by the native server start to a known error by ordinal.
 */
package d.argon2

enum class Error {
    Failed;

    companion object {
        fun match(raw: Long): Error? = values()
            .firstOrNull { it.id == raw }
    }

    val id = ordinal.toLong()
}
