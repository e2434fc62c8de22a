/*
 * Sends requests to one remote server and hands back its decoded replies. Every request method
 * builds a Nairud payload with a RequestExt form, opens a new TCP socket to the current ADDRESS
 * and PORT, and wraps it with Kargadan.connect_tcp using the lazily decoded trusted keys and the
 * shared OPTIONS. It then sends exactly one message, reads one reply and closes the connection
 * through use. The three query methods return the Response and let exceptions propagate, while the
 * two logging methods discard the reply and only log failures.
 */
package app.server

import android.content.Context
import android.util.Log
import d.ass.Request
import d.ass.Response
import d.kargadan.Kargadan
import d.kargadan.Options
import d.kargadan.PublicKey
import d.nairud.Bytes
import d.nairud.Nairud
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Regex

/**
 * The suppression covers the cast of the decoded key table to Map<Long, PublicKey>, which cannot
 * be checked at run time.
 */
@Suppress("UNCHECKED_CAST")
object Server {
    /**
     * The system properties app.server.port and app.server.address (README, "The app's server")
     * point the app at another server; they are read once, here.
     */
    private val PORT = Integer.getInteger("app.server.port", 38281)

    /**
     * Held in an AtomicReference so the address can be replaced while the app runs; each request
     * reads it once, when its socket is opened, so a change affects only later connections.
     */
    @JvmStatic
    val ADDRESS: AtomicReference<InetAddress> = AtomicReference(InetAddress.getByName(System.getProperty("app.server.address", "203.0.113.10")))

    /**
     * Decoded on first access, which happens when the first connection is opened, and reused by
     * every later connection.
     */
    @JvmStatic
    internal val TRUSTED_PUBLIC_KEYS: Map<Long, PublicKey> by lazy {
        PublicKey.decode_trusted_public_keys("/d/ass/trusted-public-keys") as Map<Long, PublicKey>
    }

    /**
     * One options object is shared by all connections; the message size limit is 9 * 1024 * 1024 =
     * 9,437,184.
     */
    @JvmStatic
    private val OPTIONS = Options(
        2048,
        Options.MaxMessageSize(9 * 1024 * 1024),
        20000
    )

    /**
     * Rejects a request whose package_name is null with a RuntimeException before any socket is
     * opened; otherwise the request's own Nairud is wrapped by Request.new_data, formed as
     * ADD_REQUEST_FOR_CORRECTION and sent over a fresh connection.
     */
    @JvmStatic
    @Throws(IOException::class, InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun add_request_for_correction(request_for_correction: RequestForCorrection): Response {
        return if (request_for_correction.package_name != null) {
            val nairud = RequestExt.ADD_REQUEST_FOR_CORRECTION
                .form(Request.new_data(request_for_correction.to_nairud()))
                .to_nairud()
            Kargadan.connect_tcp(
                TRUSTED_PUBLIC_KEYS, OPTIONS,
                Socket(ADDRESS.get(), PORT)
            ).use { k ->
                k.send(nairud)
                Response.try_from_nairud(k.recv())
            }
        } else {
            throw RuntimeException("Package must not be null")
        }
    }

    /**
     * Same flow as add_request_for_correction, differing only in the request type and the
     * ADD_REQUEST_FOR_VERIFICATION form.
     */
    @JvmStatic
    @Throws(IOException::class, InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun add_request_for_verification(request_for_verification: RequestForVerification): Response {
        return if (request_for_verification.package_name != null) {
            val nairud = RequestExt.ADD_REQUEST_FOR_VERIFICATION
                .form(Request.new_data(request_for_verification.to_nairud()))
                .to_nairud()
            Kargadan.connect_tcp(
                TRUSTED_PUBLIC_KEYS, OPTIONS,
                Socket(ADDRESS.get(), PORT)
            ).use { k ->
                k.send(nairud)
                Response.try_from_nairud(k.recv())
            }
        } else {
            throw RuntimeException("Package must not be null")
        }
    }

    @JvmStatic
    @Throws(IOException::class, InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun find_brand_from_signatures(signatures: List<Nairud>, package_name: String?): Response {
        // Unlike the other requests, this payload uses named keys and is not wrapped by
        // Request.new_data. The package name is sent only when it passes the pattern; otherwise
        // the request carries the signatures alone.
        return RequestExt.FIND_BRAND_FROM_SIGNATURES
            .form(
                Nairud.from(
                    mapOf(Bytes("signatures") to Nairud.from(signatures)) +
                        if (is_valid_dick_package_name(package_name))
                            mapOf(Bytes("package") to Nairud.from(package_name)) else emptyMap()
                )
            )
            .to_nairud().let {
                // The formed payload arrives as it; use closes the connection once the reply is
                // parsed or an exception is thrown.
                Kargadan.connect_tcp(
                    TRUSTED_PUBLIC_KEYS, OPTIONS,
                    Socket(ADDRESS.get(), PORT)
                ).use { k ->
                    k.send(it)
                    Response.try_from_nairud(k.recv())
                }
            }
    }

    /**
     * Takes no input, so the data wrapper carries null.
     */
    @JvmStatic
    @Throws(IOException::class, InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun get_statistics(): Response {
        val nairud = RequestExt.GET_STATISTICS.form(Request.new_data(null)).to_nairud()
        return Kargadan.connect_tcp(
            TRUSTED_PUBLIC_KEYS, OPTIONS,
            Socket(ADDRESS.get(), PORT)
        ).use { k ->
            k.send(nairud)
            Response.try_from_nairud(k.recv())
        }
    }

    @JvmStatic
    fun is_valid_dick_package_name(package_name: String?): Boolean {
        // Case-insensitive; needs at least two dot-separated segments, each starting with a letter
        // or underscore. "com.example" matches, while null, "example" and "1a.b" do not.
        return package_name != null && Regex("(?i)^[a-z_][a-z0-9_]*(\\.[a-z_][a-z0-9_]*)+$").matches(package_name)
    }

    /**
     * context is not read; only the package map and the default locale go into the payload.
     */
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun log_installed_apps(
        context: Context,
        packages: Map<String, Long>
    ) {
        // An empty map returns early, so no connection is opened and nothing is logged.
        if (packages.isEmpty()) {
            return
        }

        val locale = Locale.getDefault()
        // One-byte key 0 holds the default locale's language tag and key 1 a map from each package
        // name to its Long value, so {"com.example" to 3} becomes Bytes("com.example") mapped to
        // Nairud 3.
        val nairud = RequestExt.LOG_INSTALLED_APPS
            .form(
                Nairud.from(
                    mapOf(
                        Pair(Bytes.one_byte_key(0), Nairud.from(locale.toLanguageTag())), Pair(
                            Bytes.one_byte_key(1),
                            Nairud.from(packages.map { (k, v) ->
                                Pair(
                                    Bytes(k),
                                    Nairud.from(v)
                                )
                            }.toMap())
                        )
                    )
                )
            ).to_nairud()

        // Failures are only logged, never reported to the caller.
        try {
            Kargadan.connect_tcp(
                TRUSTED_PUBLIC_KEYS, OPTIONS,
                Socket(ADDRESS.get(), PORT)
            ).use { k ->
                k.send(nairud)
                // The parsed reply is not used; any Throwable from connecting, sending, receiving
                // or parsing is caught below and logged.
                Response.try_from_nairud(k.recv())
            }
        } catch (th: Throwable) {
            Log.e("APKS#201/7.4.4", th.message, th)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun log_signed_app(
        context: Context,
        package_name: String,
        size: Long
    ) {
        // Unlike log_installed_apps there is no early return; keys 0, 1 and 2 carry the language
        // tag, package_name and size.
        val locale = Locale.getDefault()
        val nairud = RequestExt.LOG_SIGNED_APP
            .form(
                Nairud.from(
                    mapOf(
                        Pair(Bytes.one_byte_key(0), Nairud.from(locale.toLanguageTag())), Pair(
                            Bytes.one_byte_key(1), Nairud.from(
                                package_name
                            )
                        ), Pair(Bytes.one_byte_key(2), Nairud.from(size))
                    )
                )
            )
            .to_nairud()

        // Failures are only logged, never reported to the caller.
        try {
            Kargadan.connect_tcp(
                TRUSTED_PUBLIC_KEYS, OPTIONS,
                Socket(ADDRESS.get(), PORT)
            ).use { k ->
                k.send(nairud)
                Response.try_from_nairud(k.recv())
            }
        } catch (th: Throwable) {
            Log.e("APKS#201/7.4.4", th.message, th)
        }
    }


}
