/*
 * Holds library-wide constants and helpers: version info read lazily from a bundled resource,
 * decode options and native library loading.
 */
package d.argon2

import d.nairud.DecodeOptions
import d.native_library_loader.NativeLibraryLoader
import java.io.BufferedInputStream
import java.io.InputStream
import java.util.concurrent.Executors

const val NAME = "argon2"

val VERSION: String by lazy {
    // Only the first line of the resource is used, with surrounding whitespace trimmed.
    load_res("/d/argon2/version") { stream -> stream.bufferedReader().readLine().trim() }
}
/**
 * Built from `NAME` and `VERSION`, so reading it also triggers the version resource load.
 */
val TAG: String by lazy { "$NAME::$VERSION" }

var DEBUG = false

val NO_LIMIT_DECODE_OPTIONS = DecodeOptions(null)

const val STREAM_BUF_SIZE = 8192

/**
 * The least salt size that Argon2 accepts (libargon2's ARGON2_MIN_SALT_LENGTH).
 */
const val ARGON2_MIN_SALT_SIZE = 8u

val THREAD_POOL = Executors.newCachedThreadPool()

fun load_native_library() {
    NativeLibraryLoader.load("/d/argon2/libzeros_argon2.so")
}

/**
 * An anonymous object supplies a class for resource lookup. The absolute path resolves from the
 * classpath root, and a missing resource throws at `!!`.
 */
fun <T> load_res(path: String, f: (InputStream) -> T): T = object {}::class.java.getResourceAsStream(path)!!.use {
    BufferedInputStream(it).use(f)
}
