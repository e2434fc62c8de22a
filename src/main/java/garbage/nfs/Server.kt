/*
 * Downloads app files and their latest metadata from a remote server over Kargadan TCP
 * connections, and sends at most one successful ping per day. Each call opens its own connection
 * to the host and port loaded from Patches, sends a Cmd followed by its arguments, then decodes a
 * Response whose code chooses between failing and reading the payload. Downloads stream into a
 * fixed temp path per app id under a private directory, bounded by the announced size and checked
 * against a Keccak hash. delete_tmp_app_file_path removes that same path. The date of the last
 * successful ping is stored in a Cfg under a DbKey key.
 */
package garbage.nfs

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import app.cfg.Cfg
import app.cfg.ShitCfg
import d.kargadan.Kargadan
import d.nairud.Bytes
import d.nairud.Nairud
import java.io.BufferedOutputStream
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

@Suppress(names = ["ImplicitThis", "FunctionName", "SpellCheckingInspection"])
object Server {

    private const val DB_PREFIX = "server"

    enum class DbKey {
        PING_DATE,
        ;

        /**
         * The key is the entry's ordinal as a single byte, so reordering or inserting entries
         * changes which stored value each key reads.
         */
        val key: Bytes by lazy { Bytes.one_byte_key(ordinal.toByte()) }
    }

    /**
     * A new store object is built on each call, with its name prefixed by DB_PREFIX.
     */
    @JvmStatic
    private fun cfg(context: Context): Cfg = ShitCfg(context, "$DB_PREFIX::file-name::b1cf4c87-9e19c53c-b42191a6-d6378e68")

    @OptIn(ExperimentalStdlibApi::class)
    @JvmStatic
    fun get_app_file(context: Context, user_raw_key: ByteArray, app_file: AppFile, max_size: Long, progress: (Long) -> Boolean): File? {
        // patches.name is resolved as the host and patches.id is used as the TCP port.
        val patches = Patches.load(Patches.DickInput(context))
        return Kargadan.connect_tcp(
            TRUSTED_PUBLIC_KEYS,
            KARGADAN_OPTIONS,
            Socket(InetAddress.getByName(patches.name), patches.id),
        ).use {
            it.send(Cmd.GET_APP_FILE.to_nairud())
            it.send(Nairud.from(user_raw_key))
            it.send(app_file.key.to_nairud())

            val resp = Response.try_from_nairud(it.recv())
            when (resp.code) {
                Response.Code.ERR -> throw RuntimeException(resp.message)
                Response.Code.OK -> {
                    // The announced size is checked against the caller's cap before any file is
                    // created.
                    val size = resp.data!!.as_long
                    if (size > max_size) throw RuntimeException(
                        "Size too large: $size" +
                                " (you set a cap: $max_size)"
                    )

                    // The path depends only on the app file's id, so a new download of the same id
                    // overwrites any earlier temp file.
                    val tmp = PrivateDir.APP_FILES.make_tmp_app_file_path(context, app_file.key.id)
                    Log.i(TAG, "get_app_file() -> $tmp")
                    tmp.deleteOnExit()

                    // The first message after the response is the expected hash of the whole file,
                    // compared after all chunks have been read.
                    val exptected_final_data = it.recv().as_blob.materialize()

                    val keccak = HASH.new_keccak()
                    BufferedOutputStream(tmp.outputStream(), 8 * 1024).use { stream ->
                        // Drops the partially written file
                        val closeAndDelete = {
                            stream.close()
                            tmp.delete()
                        }
                        var cur_size: Long = 0

                        // Chunks arrive until a none value. With size 10 and chunks of 6 and 6,
                        // cur_size reaches 12 on the second chunk, so the file is deleted before
                        // that chunk is written. A short transfer passes this check and is caught
                        // only by the hash comparison.
                        while (true) {
                            val data = it.recv()
                            if (data.is_none()) break
                            val data_bytes = data.as_blob.materialize()
                            cur_size += data_bytes.size
                            if (cur_size > size) {
                                closeAndDelete()
                                throw RuntimeException("Server sent too much data, exptected: $size")
                            }

                            stream.write(data_bytes)
                            keccak.update(data_bytes)
                            // A false return from progress cancels the download, deletes the
                            // partial file and makes the method return null instead of throwing.
                            if (!progress(cur_size)) {
                                closeAndDelete()
                                return null
                            }
                        }

                        // Progress is reported once more after the end marker, so the caller can
                        // still cancel after the last chunk.
                        if (!progress(cur_size)) {
                            closeAndDelete()
                            return null
                        }

                        val hash = keccak.finish()
                        if (!hash.contentEquals(exptected_final_data)) {
                            closeAndDelete()
                            val exptected = exptected_final_data.toHexString()
                            val got = hash.toHexString()
                            throw RuntimeException(
                                "Server sent invalid data" +
                                        ", exptected hash: " + exptected +
                                        ", got: " + got
                            )
                        }

                        // Buffered bytes are flushed before the file is returned. The use block
                        // then closes the stream.
                        stream.flush()
                        return tmp
                    }
                }
            }
        }
    }

    @JvmStatic
    fun get_latest_app_file_info(context: Context, user_raw_key: ByteArray, app_id: Long): AppFile? {
        // Reads the installed versionName with the older int-flags overload.
        val version = context.getPackageManager().run {
            getPackageInfo(context.packageName, 0).versionName
        }

        val patches = Patches.load(Patches.DickInput(context))
        return Kargadan.connect_tcp(
            TRUSTED_PUBLIC_KEYS,
            KARGADAN_OPTIONS,
            Socket(InetAddress.getByName(patches.name), patches.id),
        ).use {
            it.send(Cmd.GET_LATEST_APP_FILE_INFO.to_nairud())
            it.send(Nairud.from(user_raw_key))
            it.send(Nairud.from(app_id))
            it.send(Nairud.from(version))
            // OperatingSystem.LINUX and Architecture.JVM are always sent, whatever device the code
            // runs on.
            it.send(OperatingSystem.LINUX.to_nairud())
            it.send(Architecture.JVM.to_nairud())

            Response.try_from_nairud(it.recv()).let {
                when (it.code) {
                    Response.Code.ERR -> throw RuntimeException(it.message)
                    // Returns null if the OK response has no data or its data is none.
                    Response.Code.OK -> it.data?.let {
                        if (it.is_none()) null else AppFile.try_from_nairud(it)
                    }
                }
            }
        }
    }

    @JvmStatic
    suspend fun ping(context: Context, app_id: Long) {
        // Whole days since the epoch, with 86,400,000 ms per day. For example, 172,800,000 ms
        // gives day 2.
        val date = System.currentTimeMillis() / (24 * 60 * 60 * 1000)
        val last_date = cfg(context).get(DbKey.PING_DATE.key)
        // Skips the network call if a ping already succeeded on the same day.
        if (last_date != null && !last_date.is_none() && last_date.as_long == date) return

        try {
            val version = context.getPackageManager().run {
                // On API 33 and later, uses the PackageInfoFlags overload.
                if (Build.VERSION.SDK_INT >= 33) {
                    getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
                } else {
                    getPackageInfo(context.packageName, 0)
                }.versionName
            }

            val p = Nairud.from(listOf(
                Nairud.from(app_id),
                Nairud.from(version),
                AppPing.form(context = context).to_nairud(),
            ))

            val patches = Patches.load(Patches.DickInput(context))
            Kargadan.connect_tcp(
                TRUSTED_PUBLIC_KEYS,
                KARGADAN_OPTIONS,
                Socket(InetAddress.getByName(patches.name), patches.id),
            ).use {
                it.send(Cmd.UPDATE_APP_PING.to_nairud())
                it.send(p)
                val resp = Response.try_from_nairud(it.recv())
                when (resp.code) {
                    Response.Code.OK -> {
                        Log.i(TAG, "Pinged...")
                        // The date is stored only on OK, so after an error or exception the next
                        // call on the same day tries again.
                        cfg(context).set(DbKey.PING_DATE.key, Nairud.from(date))
                    }
                    Response.Code.ERR -> Log.e(TAG, "Server failed ping: " + resp.message)
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, e.message, e)
        }
    }

    @JvmStatic
    fun delete_tmp_app_file_path(context: Context, app_id: Long): Boolean {
        val f = PrivateDir.APP_FILES.make_tmp_app_file_path(context, app_id)
        // Returns false both when the file is absent and when deletion fails.
        val deleted = f.exists() && f.delete()
        Log.i(TAG, "delete_tmp_app_file_path() -> $f -> $deleted")
        return deleted
    }

    enum class PrivateDir(dir_name: String) {
        APP_FILES("app-files"),
        ;

        /**
         * The constructor argument is shadowed here by the prefixed name that is actually passed
         * to getDir.
         */
        private val dir_name = "nfs.Py3dWVCYAmk.$dir_name"

        private fun make(context: Context): File {
            return context.getDir(dir_name, Context.MODE_PRIVATE)
        }

        /**
         * Eight bytes encode to eleven characters. For example, app id 1 gives "AQAAAAAAAAA".
         */
        fun make_tmp_app_file_path(context: Context, app_id: Long): File {
            /* file name is the URL-safe base64 of the little-endian app id */
            return File(
                make(context),
                Base64.encodeToString(
                    ByteBuffer.allocate(Long.SIZE_BYTES)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(app_id)
                        .array(),
                    Base64.NO_WRAP or Base64.NO_PADDING or Base64.NO_CLOSE or Base64.URL_SAFE
                )
            )
        }

    }
}
