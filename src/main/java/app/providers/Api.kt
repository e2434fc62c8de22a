/*
 * Serves one request per connection to other apps through openFile: it runs a Kargadan handshake
 * with the calling package, using this app's key and the trusted client public keys, and hands
 * back the ParcelFileDescriptor at once. A task on App.EXECUTOR_SERVICE then waits for the
 * connection, reads one request, and sends one response. A request either asks for key stores,
 * read from file URIs listed by SignedFilesProvider, or for the purchase record, found by
 * connecting a BillingRepository and waiting for its first event. The other ContentProvider
 * operations do nothing.
 */
package app.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log

import app.App
import app.belmenia.DefaultEntitlements
import app.belmenia.DefaultPurchaseServer
import app.utils.Sku

import d.belmenia.BillingRepository
import d.belmenia.ProductId
import d.belmenia.PurchaseRecord
import d.kargadan.Kargadan
import d.kargadan.Key
import d.kargadan.Options
import d.kargadan.PublicKey
import d.kargadan.TrustedClientCertificateAggregates
import d.nairud.Nairud
import d.old_apk_signer_api.KeyStore
import d.old_apk_signer_api.Request
import d.old_apk_signer_api.Response
import d.sp.SimpleContract

import fuck.io.LimitedInputStream

import garbage.nfs.Patches

import java.io.ByteArrayInputStream
import java.io.File
import java.util.Objects

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select

class Api : ContentProvider() {

    companion object {

        /**
         * Resource name passed to Patches.load_raw when the lazy key is built.
         */
        internal val RES_KEY = "/app/key"

        /**
         * Decoded on first use, which is the first openFile call that has a calling package.
         */
        internal val TRUSTED_CLIENT_PUBLIC_KEYS by lazy {
            PublicKey.decode_trusted_public_keys("/app/trusted-public-keys")
        }

        /**
         * Built from an empty set, so the aggregates data handed to the handshake has no entries.
         */
        internal val TRUSTED_CLIENT_CERTIFICATE_AGGREGATES = TrustedClientCertificateAggregates(setOf())

        private val OPTIONS = Options(
            8192,
            Options.MaxMessageSize(5242880),
            5000
        )

        private fun read_request_and_make_response(
            context: Context,
            kargadan: Kargadan,
            client_package_name: String
        ): Response {

            // Parsing sits outside the try, so a malformed request throws out to the executor task
            // in openFile, which logs it and closes the connection without sending a reply.
            val request = Request.try_from_nairud(kargadan.recv())
            return try {

                // try_from yields null for a code it does not know, which the null branch answers
                // with an error response.
                when (Request.Code.try_from(request.code)) {

                    Request.Code.GET_PURCHASE_RECORD -> {

                        // Blocks this executor thread until the billing query returns, which the
                        // 25000 ms timeout inside it bounds.
                        runBlocking {
                            query_purchase_record(context)
                        }
                    }

                    Request.Code.GET_KEY_STORES -> {

                        val key_stores = query_key_stores(context)
                        // Every key store becomes one element of a single list value, and the
                        // message argument is null.
                        Response.ok_with(null, Nairud.from(key_stores.map { it.to_nairud() }))
                    }

                    null -> {

                        Response.err("Unknown request")
                    }
                }
            } catch (e: Throwable) {

                // Handler failures are logged and returned to the peer as an error carrying the
                // exception message.
                Log.e("", e.message, e)
                Response.err(e.message)
            }
        }

        /**
         * Lists the rows SignedFilesProvider exposes under KeystoreFiles and loads each local file
         * they point to; a null cursor gives an empty set.
         */
        private fun query_key_stores(context: Context): Set<KeyStore> {

            val key_stores = mutableSetOf<KeyStore>()

            context.contentResolver.query(
                SimpleContract.getContentUri(
                    context,
                    SignedFilesProvider::class.java,
                    SignedFilesProvider.KeystoreFiles::class.java
                ),
                arrayOf("uri"),
                null,
                null,
                null
            )?.use { cursor ->

                val uri_column_index = cursor.getColumnIndex("uri")
                // moveToFirst skips an empty cursor, and continue inside this do-while jumps to
                // the condition, so moveToNext still runs for skipped rows.
                if (cursor.moveToFirst()) do {

                    val uri = Uri.parse(cursor.getString(uri_column_index))
                    // FIXME: handle other schemes, such as "content://"
                    if ("file" != uri.scheme) continue

                    // Throws when a file URI has no path; read_request_and_make_response catches
                    // that and replies with an error.
                    val file = File(uri.path!!)
                    if (!file.isFile) continue

                    // Reads the whole file, capped at its length when opened, and names the key
                    // store after the file.
                    key_stores.add(
                        KeyStore(
                            file.name,
                            LimitedInputStream(
                                file.inputStream().buffered(),
                                file.length()
                            ).use { it.readBytes() },
                        )
                    )

                } while (cursor.moveToNext())
            }

            return key_stores
        }

        /**
         * Asks for the state of one consumable product and turns the first billing event into a
         * Response; every outcome except Failure is an ok response.
         */
        suspend fun query_purchase_record(context: Context): Response {

            val repository = BillingRepository.make(
                context,
                DefaultPurchaseServer,
                setOf(ProductId.Consumable(Sku.NO_ADS_1.id)),
                DefaultEntitlements,
            )
            // SupervisorJob keeps one failing child, such as a reconcile, from cancelling the
            // collector or the event wait.
            val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
            val package_not_available_bailout = CompletableDeferred<Unit>()
            scope.launch {

                // Connecting starts one second after the wait below has begun.
                delay(1000)
                repository.connect()
                // collect does not return while the flow is active; the finally block ends it by
                // cancelling the scope.
                repository.connection_state.collect {

                    Log.i("", "BillingRepository.connection_state: $it")

                    when (it) {

                        // Reconcile runs in its own child so collecting states goes on.
                        BillingRepository.ConnectionState.READY -> launch { repository.reconcile() }

                        // Only the first completion counts; later UNAVAILABLE states change
                        // nothing.
                        BillingRepository.ConnectionState.UNAVAILABLE -> package_not_available_bailout.complete(Unit)

                        else -> Unit
                    }
                }
            }

            return try {

                // Waits for the first billing event, or gives up when billing is unavailable or the time runs out
                val event = withTimeoutOrNull(25000) {
                    // Whichever finishes first wins; the bailout gives null, the same as a
                    // timeout.
                    select<BillingRepository.Event?> {
                        package_not_available_bailout.onAwait { null }
                        scope.async { repository.events.first() }.onAwait { it }
                    }
                }.let { "BillingRepository.event: $it" to it }

                // The pair's text becomes the message of ok responses, e.g. a timeout yields
                // "BillingRepository.event: null" with Nairud.None.
                when (val obj = event.second) {

                    is BillingRepository.Event.PurchaseVerified -> Response.ok_with(
                        event.first,
                        obj.record.to_nairud()
                    )

                    is BillingRepository.Event.PurchaseExpired -> Response.ok_with(
                        event.first,
                        Nairud.None
                    )

                    is BillingRepository.Event.PurchaseAwaitingConsumption -> Response.ok_with(
                        event.first,
                        PurchaseRecord.try_from(obj.purchase).to_nairud()
                    )

                    is BillingRepository.Event.PurchasePending -> Response.ok_with(
                        event.first,
                        Nairud.None
                    )

                    is BillingRepository.Event.PurchaseCanceled -> Response.ok_with(
                        event.first,
                        Nairud.None
                    )

                    is BillingRepository.Event.Failure -> Response.err(
                        "Error code: ${obj.code}, error message: ${obj.message}"
                    )

                    null -> Response.ok_with(
                        event.first,
                        Nairud.None
                    )
                }
            } finally {

                // Stops the state collector, any reconcile jobs and a still-pending events wait.
                scope.cancel()
            }
        }
    }

    /**
     * Built on first use in openFile; its first part is converted to ULong and its second passed
     * unchanged to the handshake.
     */
    private val key by lazy {

        // Throws when the provider has no context yet.
        val key_file = Patches.load_raw(
            Patches.DickInput(Objects.requireNonNull(context)!!), RES_KEY,
        )
        ByteArrayInputStream(key_file).use {
            Key.decode_key_stream(it)
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selection_args: Array<out String>?): Int = 0

    override fun onCreate(): Boolean = true

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selection_args: Array<out String>?
    ): Int = 0

    override fun getType(uri: Uri): String? = null

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selection_args: Array<out String>?,
        sort_order: String?
    ): Cursor? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {

        // Without a calling package no handshake is tried and the caller gets null.
        val caller = callingPackage ?: return null

        val pair = try {
            Kargadan.accept_content_provider(
                context!!, caller,
                key.first.toULong(), key.second,
                TRUSTED_CLIENT_CERTIFICATE_AGGREGATES.data,
                TRUSTED_CLIENT_PUBLIC_KEYS, OPTIONS
            )
        } catch (e: Throwable) {
            // Any handshake failure reaches the client as a SecurityException.
            throw SecurityException(e)
        }
        val future = pair.first
        val pfd = pair.second

        App.EXECUTOR_SERVICE.submit {
            try {
                // get blocks the executor thread until the handshake side finishes; use closes the
                // connection after the single send.
                future.get().use {
                    it.send(read_request_and_make_response(context!!, it, caller).to_nairud())
                }
            } catch (e: Throwable) {
                // Connection, parse and send failures end up here and are only logged, so the
                // client sees the stream close without a response.
                Log.e("", e.message, e)
            }
        }

        return pfd
    }
}
