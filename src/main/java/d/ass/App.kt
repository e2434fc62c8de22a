/*
 * Keeps a catalogue of apps that is decoded from Nairud maps and cached in a Cfg store. App
 * entries are parsed from maps that need id, name and rank and may also carry description, uri,
 * website-uri and icon. Database wraps the rank-sorted list together with an id and its make and
 * update times. load_from_db reads the cached copy, load_from_res reads a bundled raw resource,
 * and sync sends the cached id to Ass.get_apps and stores the reply only when its data is not
 * none. Both load functions catch every Throwable and return an empty Database instead.
 */
package d.ass

import android.content.Context
import app.cfg.Cfg
import app.cfg.ShitCfg
import d.nairud.Bytes
import d.nairud.DecodeOptions
import d.nairud.Nairud
import java.io.BufferedInputStream

class App private constructor(
    val id: String,
    val name: I18n,
    val description: I18n?,
    val uri: String?,
    val website_uri: String?,
    val icon: ByteArray?,
    val rank: Int,
) {
    companion object {
        private val NO_LIMIT_DECODE_OPTIONS = DecodeOptions(null)
        private val KEY_ID          = Bytes("id")
        private val KEY_NAME        = Bytes("name")
        private val KEY_DESCRIPTION = Bytes("description")
        private val KEY_URI         = Bytes("uri")
        private val KEY_WEBSITE_URI = Bytes("website-uri")
        private val KEY_ICON        = Bytes("icon")
        private val KEY_RANK        = Bytes("rank")

        /**
         * Because id, name and rank are read with !!, a map without one of them throws. The
         * optional keys become null whether they are absent or hold a none value.
         */
        private fun try_from_nairud(n: Nairud): App {
            val as_map = n.as_map
            val uri         = as_map[KEY_URI]
            val website_uri = as_map[KEY_WEBSITE_URI]
            val icon        = as_map[KEY_ICON]
            return App(
                as_map[KEY_ID]!!.as_str,
                I18n.try_from_nairud(as_map[KEY_NAME]!!),
                as_map[KEY_DESCRIPTION]?.let { I18n.try_from_nairud(it) },
                uri         ?.let { if (uri.is_none)         null else uri.as_str                  },
                website_uri ?.let { if (website_uri.is_none) null else website_uri.as_str          },
                icon        ?.let { if (icon.is_none)        null else icon.as_blob?.materialize() },
                as_map[KEY_RANK]!!.as_int,
            )
        }

        /**
         * Sorts by rank in ascending order, so ranks 3, 1, 2 become 1, 2, 3. sortedWith is stable,
         * so apps with equal ranks keep their decoded order.
         */
        private val COMPARATOR: Comparator<App> = Comparator {
            a, b -> compareValues(a.rank, b.rank)
        }
    }

    class Database private constructor(
        val id: ByteArray,
        val apps: List<App>,
        val make_time: Long,
        val update_time: Long?,
    ) {
        companion object {
            private fun cfg(context: Context): Cfg =
                ShitCfg(context, "b187850e-a7302a04-dbea457e-d28c2daf::apps")

            /**
             * The id is a zero-length array, and sync sends this id when nothing is cached or the
             * cached value fails to decode.
             */
            private fun empty(): Database =
                Database(ByteArray(0), emptyList(), 0L, null)

            private val KEY_ID          = Bytes("id")
            private val KEY_APPS        = Bytes("apps")
            private val KEY_MAKE_TIME   = Bytes("make-time")
            private val KEY_UPDATE_TIME = Bytes("update-time")

            // Times are stored in seconds and kept in memory as milliseconds.
            fun try_from_nairud(n: Nairud): Database {
                val as_map = n.as_map
                // A missing apps key gives an empty list. One malformed entry in the array makes
                // the whole decode fail. Seconds are scaled here, so a make-time of 1700 becomes
                // 1700000.
                return Database(
                    as_map[KEY_ID]!!.as_blob.materialize(),
                    as_map[KEY_APPS]?.map {
                        it.as_array.map { App.try_from_nairud(it) }.sortedWith(App.COMPARATOR)
                    } ?: emptyList(),
                    as_map[KEY_MAKE_TIME]!!.as_long * 1000L,
                    as_map[KEY_UPDATE_TIME]?.map { it.as_long * 1000L },
                )
            }

            private val DB_KEY_APPS = Bytes("apps")

            /**
             * A stored value that is absent or none gives the empty Database, just as any decoding
             * error does.
             */
            suspend fun load_from_db(context: Context): Database =
                try {
                    val d = cfg(context).get(DB_KEY_APPS)
                    if (d == null || d.is_none) empty() else try_from_nairud(d)
                } catch (e: Throwable) {
                    D.print_err(e)
                    empty()
                }

            suspend fun load_from_res(context: Context): Database =
                try {
                    // use closes the stream even when decoding throws, and the decoder gets
                    // NO_LIMIT_DECODE_OPTIONS.
                    context.resources.openRawResource(R.raw.ass__db__apps).buffered().use {
                        try_from_nairud(Nairud.decode(it, NO_LIMIT_DECODE_OPTIONS))
                    }
                } catch (e: Throwable) {
                    D.print_err(e)
                    empty()
                }

            /**
             * Store failures are caught here, so sync goes on to its success message even if
             * nothing was written.
             */
            suspend fun store_to_db(context: Context, db: Database) {
                try {
                    cfg(context).set(DB_KEY_APPS, db.to_nairud())
                } catch (e: Throwable) {
                    D.print_err(e)
                }
            }

            /**
             * The cached id lets Ass.get_apps answer with none data when there is nothing new to
             * send.
             */
            suspend fun sync(context: Context) {
                val old = load_from_db(context)
                val r = Ass.get_apps(old.id)
                when (r.code) {
                    Response.Code.OK -> when (r.data.is_none) {
                        true  -> D.print_info("Updating app list from server: no new apps")
                        false -> {
                            val new = try_from_nairud(r.data)
                            store_to_db(context, new)
                            D.print_info("Updated new app list from server: ${new.apps.size}")
                        }
                    }
                    Response.Code.ERR -> D.print_err_with(null,
                        "Failed downloading app list from server: ${r.data.as_str}")
                    Response.Code.UNKNOWN -> D.print_err_with(null,
                        "Failed downloading app list from server: code=${r.code}")
                }
            }
        }

        /**
         * Integer division truncates, so 1700999 ms is stored as 1700 s. Times that came from
         * try_from_nairud are whole multiples of 1000, so they survive a round trip unchanged.
         */
        private fun to_nairud(): Nairud =
            Nairud.from(mapOf(
                KEY_ID          to Nairud.from(id),
                KEY_APPS        to Nairud.from(apps.map { it.to_nairud() }),
                KEY_MAKE_TIME   to Nairud.from(make_time / 1000),
                KEY_UPDATE_TIME to Nairud.from(update_time?.div(1000)),
            ))
    }

    /**
     * uri, website-uri and icon are passed to Nairud.from even when they are null, while a null
     * description is written out explicitly as Nairud.None.
     */
    private fun to_nairud(): Nairud =
        Nairud.from(mapOf(
            KEY_ID          to Nairud.from(id),
            KEY_NAME        to name.to_nairud(),
            KEY_DESCRIPTION to if (description == null) Nairud.None else description.to_nairud(),
            KEY_URI         to Nairud.from(uri),
            KEY_WEBSITE_URI to Nairud.from(website_uri),
            KEY_ICON        to Nairud.from(icon),
            KEY_RANK        to Nairud.from(rank),
        ))

    /**
     * Equality looks only at id, so two apps with the same id but different ranks or names are
     * equal. hashCode uses the same id, which keeps the two consistent.
     */
    override fun equals(other: Any?): Boolean =
        (other is App && id == other.id)

    override fun hashCode(): Int =
        id.hashCode()
}
