package d.old_apk_signer_api

import android.net.Uri
import d.kargadan.PublicKey
import d.kargadan.TrustedServerCertificateAggregates
import d.nairud.Bytes
import d.nairud.DecodeOptions
import java.io.BufferedReader
import java.io.InputStream

const val NAME = "old-apk-signer-api"

const val OLD_APK_SIGNER_PACKAGE_NAME = "com.bratania.apksigner"

/**
 * Lazy, so the URI is parsed on first access rather than at class load.
 */
val OLD_APK_SIGNER_URI: Uri by lazy(::parseOldApkSignerUri)

/**
 * Reading this also loads VERSION from the bundled resource on first use.
 */
val TAG: String by lazy(::buildTag)

val TRUSTED_PUBLIC_KEYS: Map<Long, PublicKey> by lazy(::loadTrustedPublicKeys)

val VERSION: String by lazy(::loadVersion)

private const val
OLD_APK_SIGNER_AUTHORITY = "$OLD_APK_SIGNER_PACKAGE_NAME.4220ee02-ec59df6d-f7b50c24-703bfd4c"

/**
 * Server certificate aggregates trusted when connecting to the old APK signer.
 */
val TRUSTED_SERVER_CERTIFICATE_AGGREGATES = TrustedServerCertificateAggregates(
    setOf(
        Bytes(
            byteArrayOf(
                -5, -38, -14, -5, -86, 108, -101, 39, 36, 94, 81, 89, -17, -62, 92, 106,
                69, -18, -77, -19, 69, -126, 67, 15, -119, 33, 22, 53, 95, -7, -78, -11,
            )
        ),
    )
)

val NO_LIMIT_DECODE_OPTIONS = DecodeOptions(null)

/**
 * Decodes the bundled trusted public keys resource.
 */
private fun loadTrustedPublicKeys() = PublicKey.decode_trusted_public_keys("/d/old-apk-signer-api/trusted-public-keys")

private fun parseOldApkSignerUri() = Uri.parse("content://$OLD_APK_SIGNER_AUTHORITY")

/**
 * @see TAG
 */
private fun buildTag() = "$NAME::$VERSION"

/**
 * Only the first line of the resource counts, with surrounding whitespace removed.
 */
private fun readVersion(reader: BufferedReader) = reader.readLine().trim()

/**
 * @see VERSION
 */
private fun loadVersion() = load_res("/d/old-apk-signer-api/version") { readVersion(it.bufferedReader()) }

/**
 * Opens the resource at [path], passes it to [f] and closes it afterwards.
 *
 * ```kotlin
 * load_res("foo") { it.bufferedReader().readLine() }
 * ```
 */
fun <T : Any?> load_res(path: String, f: (InputStream) -> T): T =
    object {}.javaClass.getResourceAsStream(path)!!.use(f)

var DEBUG = false
