/*
 * Wraps a request code and payload for the old APK signer and serialises them as a Nairud map. The
 * request is sent over a Kargadan connection to that app's content provider. Code.send_and_receive
 * builds the Request from the enum ordinal, connects, sends once and parses a single Response.
 * try_from maps a received number back to a Code. Key ordinals fix the map keys, so entry order in
 * both enums is part of the format.
 */
package d.old_apk_signer_api

import android.content.Context
import android.content.pm.PackageManager
import android.os.RemoteException
import d.kargadan.Kargadan
import d.kargadan.Options
import d.nairud.Bytes
import d.nairud.Nairud
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

class Request(val code: Long, val data: Nairud) {
    enum class Code {
        GET_PURCHASE_RECORD,
        GET_KEY_STORES,
        ;

        @Throws(
            PackageManager.NameNotFoundException::class,
            RemoteException::class,
            IOException::class,
            InterruptedException::class,
            ExecutionException::class,
            TimeoutException::class,
        )
        fun send_and_receive(
            context: Context,
            data: Nairud,
            client_id: Long,
            client_key: d.kargadan.Key,
        ): Response = when (context.packageName) {
            // Refuses to send when running inside the signer app itself; error throws an
            // IllegalStateException.
            OLD_APK_SIGNER_PACKAGE_NAME -> error("Can't send request to self")
            else -> {
                val nairud = Request(code = ordinal.toLong(), data = data).to_nairud()
                val kargadan = Kargadan.connect_content_provider(
                    context,
                    OLD_APK_SIGNER_URI,
                    TRUSTED_SERVER_CERTIFICATE_AGGREGATES.data,
                    TRUSTED_PUBLIC_KEYS,
                    client_id.toULong(),
                    client_key,
                    Options(8192, Options.MaxMessageSize(5242880), 30000L),
                )
                kargadan.send(nairud)
                Response.try_from_nairud(kargadan.recv())
            }
        }

        companion object {
            /**
             * The range check comes before indexing. For example, 1 gives GET_KEY_STORES, while 2
             * or -1 gives null.
             */
            fun try_from(n: Long): Code? = if (0L <= n && n < values().size) values()[n.toInt()] else null
        }
    }

    enum class Key {
        CODE,
        DATA,
        ;

        val key by lazy { Bytes.one_byte_key(ordinal.toByte()) }
    }

    fun to_nairud(): Nairud {
        return Nairud.from(
            mapOf(
                Key.CODE.key to Nairud.from(code),
                Key.DATA.key to data,
            )
        )
    }

    companion object {
        fun try_from_nairud(n: Nairud): Request {
            val asMap = n.as_map
            val code = asMap[Key.CODE.key]!!.as_long
            // A missing DATA entry becomes Nairud.None, but a missing CODE throws through the !!
            // above.
            val data = asMap[Key.DATA.key] ?: Nairud.None
            return Request(
                code = code,
                data = data,
            )
        }
    }
}
