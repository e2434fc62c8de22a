/*
 * Holds process-wide settings: a debug flag, a tag built from the bundled version resource, the
 * hash, decode options, a public-key map loaded from a resource, and Kargadan options. It also
 * holds a helper that opens a classpath resource and closes it after use.
 */
package garbage.nfs

import d.kargadan.Options
import d.kargadan.PublicKey
import d.nairud.DecodeOptions
import d.zeros.keccak.Hash
import java.io.InputStream
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.runBlocking

var DEBUG: Boolean = false

// The tag carries the bundled version string.
val TAG: String by lazy {
    // runBlocking only wraps a synchronous read. The first access to TAG reads the resource, and
    // later accesses reuse that value.
    val version = runBlocking {
        load_res("/garbage/nfs/version") {
            String(it.readBytes(), StandardCharsets.UTF_8).trim()
        }
    }
    "nfs::" + version
}

val HASH: Hash = Hash.SHA3_512

val NO_LIMIT_DECODE_OPTIONS = DecodeOptions(null)

/// # PublicKeys

val TRUSTED_PUBLIC_KEYS: Map<Long, PublicKey> by lazy {
    PublicKey.decode_trusted_public_keys("/garbage/nfs/trusted-public-keys")
}

/// # Kargadan

val KARGADAN_OPTIONS = Options(
    2_048,
    Options.MaxMessageSize(
        5_242_880,
    ),
    9_000,
)

fun <T> load_res(path: String, f: (InputStream) -> T): T {
    // The anonymous object supplies a Class to resolve the absolute path. A missing resource
    // throws at !!, and use closes the stream even if f throws.
    return object {}.javaClass.getResourceAsStream(path)!!.use(f)
}
