/*
 * Chooses the base URL that Keys connects to; the choice lives in a shared atomic reference that
 * starts as PRODUCTION and changes through set().
 */
package d.pc2

import java.util.concurrent.atomic.AtomicReference

enum class Server {
    PRODUCTION,
    LOCAL;

    internal fun base_url(): String {
        return when (this) {
            PRODUCTION -> "https://203.0.113.10:$PORT/"
            LOCAL -> "https://localhost:$PORT/"
        }
    }

    fun set() { SERVER.set(this) }

    companion object {
        private const val PORT: Int = 41545
        private val SERVER: AtomicReference<Server> = AtomicReference(PRODUCTION)
        fun get(): Server { return SERVER.get() }
    }
}
