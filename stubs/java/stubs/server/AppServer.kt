// Stand-in for the app's own server (app.server.Server and d.ass.Ass talk to it over Kargadan), which
// cannot be had. It accepts Kargadan connections on a loopback port, reads one d.ass.Request per
// connection and answers it with a d.ass.Response computed from the request and from what it holds:
// the brand table and the other-apps list of its data folder (stubs/data), and the requests and logs
// it has been sent, kept in memory. It grants no promo code: spend-promo-code is always refused.
// Started from the command line (README, "The app's server") or by the tests.
package stubs.server

import d.ass.Response
import d.kargadan.Kargadan
import d.kargadan.Key
import d.kargadan.Options
import d.nairud.Bytes
import d.nairud.Nairud
import d.zeros.keccak.Hash
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import java.util.concurrent.Executors

class AppServer(
    private val id: Long,
    private val key: Key,
    /** certificate SHA3-512 -> brand name */
    private val brands: Map<Bytes, String>,
    /** the other-apps database, as App.Database.try_from_nairud reads it */
    private val apps: Nairud,
    port: Int,
) : Closeable {
    private val listener = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val pool = Executors.newCachedThreadPool()

    val port: Int get() = listener.localPort

    /** package name -> requests for verification (or correction) stored for it */
    private val requests_for_verification = LinkedHashMap<String, MutableList<Nairud>>()
    private val requests_for_correction = LinkedHashMap<String, MutableList<Nairud>>()
    /** package name -> whether its signatures had a brand, from the brand lookups */
    private val looked_up = LinkedHashMap<String, Boolean>()
    val signed_apps = ArrayList<Pair<String, Long>>()
    val installed_apps = LinkedHashMap<String, Long>()

    fun start(): AppServer {
        pool.execute {
            while (!listener.isClosed) {
                val socket = try { listener.accept() } catch (e: SocketException) { break }
                pool.execute {
                    try {
                        Kargadan.accept_tcp(id, key, OPTIONS, socket).use { k ->
                            val request = k.recv()
                            val response = answer(request)
                            k.send(response)
                            println("[app-server] ${request.as_map[KEY_NAME]?.as_str} -> ${Response.try_from_nairud(response).code}")
                        }
                    } catch (e: Throwable) {
                        System.err.println("[app-server] connection failed: $e")
                    }
                }
            }
        }
        return this
    }

    override fun close() {
        listener.close()
        pool.shutdownNow()
    }

    @Synchronized
    fun answer(request: Nairud): Nairud = try {
        val m = request.as_map
        val data = m[KEY_DATA]!!
        when (val name = m[KEY_NAME]!!.as_str) {
            "find-brand-from-signatures" -> find_brand(data.as_map)
            "add-request-for-verification" -> add_request(requests_for_verification, data.as_map[KEY_DATA]!!)
            "add-request-for-correction" -> add_request(requests_for_correction, data.as_map[KEY_DATA]!!)
            "get-statistics" -> ok(Nairud.from(mapOf(
                Bytes("verification-requests") to Nairud.from(requests_for_verification.values.sumOf { it.size }.toLong()),
                Bytes("verified-apps") to Nairud.from(looked_up.values.count { it }.toLong()),
                Bytes("unverified-apps") to Nairud.from(looked_up.values.count { !it }.toLong()),
            )))
            "log-signed-app" -> data.as_map.let {
                signed_apps.add(it[Bytes.one_byte_key(1)]!!.as_str to it[Bytes.one_byte_key(2)]!!.as_long)
                ok(Nairud.from(signed_apps.size.toLong()))
            }
            "log-installed-apps" -> data.as_map[Bytes.one_byte_key(1)]!!.as_map.let { packages ->
                packages.forEach { (k, v) -> installed_apps[String(k.data)] = v.as_long }
                ok(Nairud.from(packages.size.toLong()))
            }
            "get-apps" -> {
                // A client that already holds this list gets None: nothing new.
                val client_id = data.as_map[KEY_DATA]!!.as_map[Bytes("client-id")]!!.as_blob.materialize()
                ok(if (client_id.contentEquals(apps.as_map[KEY_ID]!!.as_blob.materialize())) Nairud.None else apps)
            }
            // This server knows no promo code, so no code is valid.
            "spend-promo-code" -> {
                data.as_map[KEY_DATA]!!.as_blob
                ok(Nairud.from(false))
            }
            else -> err("Unknown request: $name")
        }
    } catch (e: Throwable) {
        err("Invalid request: $e")
    }

    private fun find_brand(data: Map<Bytes, Nairud>): Nairud {
        val brand = data[Bytes("signatures")]!!.as_array.firstNotNullOfOrNull { brands[Bytes(it.as_blob.materialize())] }
        data[Bytes("package")]?.let { looked_up[it.as_str] = (looked_up[it.as_str] == true) || (brand != null) }
        return ok(Nairud.from(brand))
    }

    /** Stores the request under its package; answers how many are stored for that package. */
    private fun add_request(store: MutableMap<String, MutableList<Nairud>>, request: Nairud): Nairud {
        val package_name = request.as_map[Bytes("package")]?.takeUnless { it.is_none }?.as_str
            ?: return err("Package must not be null")
        val stored = store.getOrPut(package_name) { ArrayList() }
        stored.add(request)
        return ok(Nairud.from(stored.size.toLong()))
    }

    companion object {
        private val KEY_NAME = Bytes("name")
        private val KEY_DATA = Bytes("data")
        private val KEY_ID = Bytes("id")
        private val KEY_CODE = Bytes("code")
        private val OPTIONS = Options(2048, Options.MaxMessageSize(9 * 1024 * 1024), 20000)

        private fun ok(data: Nairud) = response(Response.Code.OK, data)
        private fun err(message: String) = response(Response.Code.ERR, Nairud.from(message))
        private fun response(code: Response.Code, data: Nairud) =
            Nairud.from(mapOf(KEY_CODE to Nairud.from(code.ordinal), KEY_DATA to data))

        /** Reads the table "hex SHA3-512 <TAB> brand"; # starts a comment. */
        fun load_brands(file: File): Map<Bytes, String> =
            rows(file).associate { (hash, brand) -> Bytes(hash.chunked(2).map { it.toInt(16).toByte() }.toByteArray()) to brand }

        /**
         * Reads the rows "id <TAB> rank <TAB> name <TAB> description <TAB> uri <TAB> website-uri"
         * (an empty field is none) into the database that App.Database reads; its id is the SHA3-256
         * of the file, so it changes when the list does.
         */
        fun load_apps(file: File): Nairud = Nairud.from(mapOf(
            KEY_ID to Nairud.from(Hash.SHA3_256.hash(file.readBytes())),
            Bytes("apps") to Nairud.from(rows(file).map { f ->
                fun text(s: String) = Nairud.from(mapOf(Bytes("default") to Nairud.from(s)))
                Nairud.from(listOfNotNull(
                    Bytes("id") to Nairud.from(f[0]),
                    Bytes("rank") to Nairud.from(f[1].toInt()),
                    Bytes("name") to text(f[2]),
                    f.getOrNull(3)?.takeIf { it.isNotEmpty() }?.let { Bytes("description") to text(it) },
                    Bytes("uri") to Nairud.from(f.getOrNull(4)?.takeIf { it.isNotEmpty() }),
                    Bytes("website-uri") to Nairud.from(f.getOrNull(5)?.takeIf { it.isNotEmpty() }),
                ).toMap())
            }),
            Bytes("make-time") to Nairud.from(file.lastModified() / 1000),
        ))

        private fun rows(file: File): List<List<String>> =
            file.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }

        /** The server loaded from a data folder: server-key, brands.tsv and apps.tsv. */
        fun load(data: File, port: Int): AppServer {
            val (id, key) = File(data, "server-key").inputStream().buffered().use { Key.decode_key_stream(it) }
            return AppServer(id, key, load_brands(File(data, "brands.tsv")), load_apps(File(data, "apps.tsv")), port)
        }

        /** Arguments: [port (38281)] [data folder (stubs/data)]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = load(File(args.getOrElse(1) { "stubs/data" }), args.getOrElse(0) { "38281" }.toInt()).start()
            println("App server stand-in on ${InetAddress.getLoopbackAddress().hostAddress}:${server.port}")
        }
    }
}
