/*
 * Describes a downloadable app build and converts it to and from a Nairud map keyed by one-byte
 * enum ordinals. to_nairud writes each field under its MapKey, and try_from_nairud in the
 * companion reads the fields back, decoding the nested Key through its own companion. made_time is
 * stored in whole seconds, so a round trip truncates it to a second boundary.
 */
package garbage.nfs

import d.nairud.Bytes
import d.nairud.Nairud

public class AppFile private constructor(
    /**
     * The file hash
     */
    public val hash: ByteArray,

    /**
     * Time this was made in millis since epoch (UTC)
     */
    public val made_time: Long,

    /**
     * Identifies the app, version, OS and architecture this file is for.
     */
    public val key: Key,

    /**
     * The file size
     */
    public val size: Long,

    /**
     * Downloads this has had
     */
    public val downloads: Long,

    /**
     * Optional data about the version. This is just extra info
     */
    public val version_info: String?
) {
    /**
     * downloads and version_info are not compared, so two records that differ only in download
     * count are equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is AppFile &&
               hash contentEquals other.hash &&
               made_time == other.made_time &&
               key == other.key &&
               size == other.size
    }

    override fun hashCode(): Int {
        var hash: Int = hash.contentHashCode()
        hash = 31 * hash + made_time.hashCode()
        hash = 31 * hash + key.hashCode()
        hash = 31 * hash + size.hashCode()
        return hash
    }

    /**
     * made_time is divided by 1000 with integer division: 12_345 ms is stored as 12, losing 345
     * ms.
     */
    public fun to_nairud(): Nairud = Nairud.from(mapOf(
        MapKey.HASH.key to Nairud.from(hash),
        MapKey.MADE_TIME.key to Nairud.from(made_time / 1_000),
        MapKey.KEY.key to key.to_nairud(),
        MapKey.SIZE.key to Nairud.from(size),
        MapKey.DOWNLOADS.key to Nairud.from(downloads),
        MapKey.VERSION_INFO.key to Nairud.from(version_info)
    ))

    /**
     * Each entry's ordinal becomes its one-byte key, so reordering entries changes how stored maps
     * are read.
     */
    public enum class MapKey {
        KEY,
        MADE_TIME,
        SIZE,
        HASH,
        DOWNLOADS,
        FILE_NAME,
        VERSION_INFO,
    ;

        public val key: Bytes by lazy {Bytes.one_byte_key(ordinal.toByte())}
    }

    /**
     * The target of a build: app id, version, OS and architecture. All four take part in equality,
     * hashing and the encoded map.
     */
    public class Key private constructor(
        /**
         * The id of the app this is for.
         */
        internal val id: Long,

        /**
         * The target version string.
         */
        public val version: String,

        /**
         * The target operating system.
         */
        private val operating_system: OperatingSystem,

        /**
         * The target CPU architecture.
         */
        private val architecture: Architecture,
    ) {
        override fun equals(other: Any?): Boolean {
            return other is Key &&
                   id == other.id &&
                   version == other.version &&
                   operating_system == other.operating_system &&
                   architecture == other.architecture
        }

        override fun hashCode(): Int {
            var hash: Int = id.hashCode()
            hash = 31 * hash + version.hashCode()
            hash = 31 * hash + operating_system.hashCode()
            hash = 31 * hash + architecture.hashCode()
            return hash
        }

        public fun to_nairud(): Nairud = Nairud.from(mapOf(
            MapKey.APP_ID.key to Nairud.from(id),
            MapKey.VERSION.key to Nairud.from(version),
            MapKey.OPERATING_SYSTEM.key to operating_system.to_nairud(),
            MapKey.ARCHITECTURE.key to architecture.to_nairud()
        ))

        /**
         * These ordinals overlap the outer MapKey values, which works because a Key is encoded as
         * its own nested map.
         */
        public enum class MapKey {
            APP_ID,
            VERSION,
            OPERATING_SYSTEM,
            ARCHITECTURE,
        ;

            public val key: Bytes by lazy {Bytes(byteArrayOf(ordinal.toByte()))}
        }

        public companion object {
            /**
             * Each !! throws NullPointerException when a field is absent. The constructor is
             * private, so code outside this class gets a Key only by decoding one.
             */
            public fun try_from_nairud(n: Nairud): Key {
                val as_map = n.as_map
                return Key(
                    id = as_map[MapKey.APP_ID.key]!!.as_long,
                    version = as_map[MapKey.VERSION.key]!!.as_str,
                    operating_system = OperatingSystem.try_from_nairud(as_map[MapKey.OPERATING_SYSTEM.key]!!),
                    architecture = Architecture.try_from_nairud(as_map[MapKey.ARCHITECTURE.key]!!)
                )
            }
        }
    }

    public companion object {
        /**
         * Reverses to_nairud, multiplying seconds back to milliseconds, so 12 becomes 12_000. A
         * missing required entry throws NullPointerException through !!. VERSION_INFO alone may be
         * absent, which yields a null version_info.
         */
        public fun try_from_nairud(n: Nairud): AppFile {
            val as_map = n.as_map
            return AppFile(
                hash = as_map[MapKey.HASH.key]!!.as_blob.materialize(),
                made_time = as_map[MapKey.MADE_TIME.key]!!.as_long * 1_000,
                key = Key.try_from_nairud(as_map[MapKey.KEY.key]!!),
                size = as_map[MapKey.SIZE.key]!!.as_long,
                downloads = as_map[MapKey.DOWNLOADS.key]!!.as_long,
                version_info = (as_map[MapKey.VERSION_INFO.key])?.map { it.as_str }
            )
        }
    }
}
