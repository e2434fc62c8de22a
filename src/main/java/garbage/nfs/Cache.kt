/*
 * Keeps each value with its insertion time in a map the caller supplies, expiring it after
 * lifetime ms and capping the entry count at bound. get drops an expired entry when it is read.
 * put stores the value, then clean_up purges expired entries and evicts the oldest ones until the
 * size fits.
 */
package garbage.nfs

import java.util.TreeMap
import kotlin.math.max

public class Cache<K: Any, V: Any>(
    bound: Int,
    lifetime: Long,
    private val map: MutableMap<K, Data<V>>
) {
    /**
     * Negative arguments are clamped to 0, and a bound of 0 makes put store nothing.
     */
    private val bound: Int = max(bound, 0)
    private val lifetime: Long = max(lifetime, 0)

    public class Data<D: Any>(
        public val data: D,
        public val time: Long
    )

    private fun clean_up() {
        val tree = TreeMap<Long, MutableList<K>>()

        // Remove all non-valid entries from the cache,
        // also updating the tree
        val time: Long = System.currentTimeMillis()
        synchronized (map) {
            val remake = map.entries.iterator()
            while (remake.hasNext()) {
                val item = remake.next()
                val data = item.value
                // An entry is valid while time <= now < time + lifetime, so one stored at 1000
                // with lifetime 500 expires at 1500. Entries dated in the future are also dropped.
                if (!(data.time <= time && data.time + lifetime > time)) {
                    remake.remove()
                } else {
                    // Entries sharing a timestamp share one tree slot, holding all of their keys.
                    tree.getOrPut(data.time) { mutableListOf() }.add(item.key)
                }
            }
        }

        // remove enough entries to make the map small enough
        while (map.size > bound && !tree.isEmpty()) {
            // The tree orders timestamps ascending, so its first entry holds the keys of the
            // oldest stored values.
            val keys = tree.firstEntry().value
            map.remove(keys.removeAt(0))
            if (keys.isEmpty()) tree.remove(tree.firstKey())
        }
    }

    public fun get(key: K): V? {
        val data: Data<V> = map[key] ?: return null

        val time: Long = System.currentTimeMillis()
        return if (data.time <= time && data.time + lifetime > time) {
            data.data
        } else {
            map.remove(key)
            null
        }
    }

    public fun put(key: K, value: V) {
        if (bound <= 0) {
            return
        }
        val data: Data<V> = Data(value, System.currentTimeMillis())
        map[key] = data
        clean_up()
        return
    }
}
