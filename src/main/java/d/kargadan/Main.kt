/*
 * Defines shared constants: a lazily read version, a name-and-version tag, two decode option
 * presets and a cached thread pool.
 */
package d.kargadan

import d.nairud.DecodeOptions
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.Executors

const val NAME: String = "kargadan"

public var DEBUG: Boolean = false

/**
 * Read on first access, not at startup.
 */
val VERSION: String by lazy { loadVersion() }

val TAG: String by lazy { buildTag() }

private fun buildTag(): String = "$NAME::$VERSION"

val NO_LIMIT_DECODE_OPTIONS = DecodeOptions(null)

val NO_CONTAINER_DECODE_OPTIONS = DecodeOptions(0)

val THREAD_POOL = Executors.newCachedThreadPool()

private fun loadVersion(): String = load_res("/d/$NAME/version") { stream ->
    BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192).readLine().trim()
}

/* Opens a bundled resource, hands it to f and closes it afterwards */
fun <T : Any> load_res(path: String, f: (stream: InputStream) -> T): T {
    // A missing resource yields null and the assertion throws; use closes the stream even if f
    // throws.
    return object {}.javaClass.getResourceAsStream(path)!!.use { f(it) }
}
