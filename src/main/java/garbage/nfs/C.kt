/*
 * Persists a single Icb in a config store and reads it back under Key.ICB. Every load or store
 * call opens the store again through cfg.
 */
package garbage.nfs

import android.content.Context
import app.cfg.Cfg
import app.cfg.ShitCfg
import d.nairud.Bytes
import d.nairud.Nairud

public object C {
    private const val DB_PREFIX = "nfs"

    public enum class Key {
        ICB;

        public val key: Bytes by lazy {Bytes.one_byte_key(ordinal.toByte())}
    }

    @JvmStatic
    private fun cfg(context: Context): Cfg {
        return ShitCfg(context, "$DB_PREFIX::file-name::926600f0-e1f309ec-8b13b482-4637e942")
    }

    @JvmStatic
    public suspend fun load_icb(context: Context): Icb? {
        val nairud: Nairud? = cfg(context).get(Key.ICB.key)
        // Treats both a missing entry and a stored none value as nothing saved, and returns null
        // for either.
        if (nairud == null || nairud.is_none) {
            return null
        }

        return Icb.try_from_nairud(nairud)
    }

    @JvmStatic
    internal suspend fun store_icb(context: Context, icb: Icb) {
        cfg(context).set(Key.ICB.key, icb.to_nairud())
    }
}
