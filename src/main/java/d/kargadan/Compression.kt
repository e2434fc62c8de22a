package d.kargadan

import d.nairud.Nairud
import codec.zstd.Zstd

enum class Compression {
    NONE,
    ZSTD;

    fun to_nairud(): Nairud = Nairud.from(this.ordinal)

    companion object {
        @JvmStatic
        fun compress(data: ByteArray): Pair<ByteArray, Compression> =  // @formatter:off
            if (data.size <=
                21 // Payloads this small are stored uncompressed
            ) data to NONE
            else Zstd.compress(COMPRESSION_LEVEL, data) to ZSTD // @formatter:on

        // This always runs Zstd and never checks the recorded Compression, so call it only for
        // ZSTD payloads.
        @JvmStatic
        fun decompress(data: ByteArray): ByteArray = Zstd.decompress(data)

        @JvmStatic
        fun try_from_nairud(n: Nairud): Compression {
            val asInt = n.as_int
            // @formatter:off
            // The ordinal is the wire value, so reordering entries changes the encoding; an
            // unknown value throws.
            return Compression.entries.firstOrNull { it.ordinal == asInt }
                ?: throw RuntimeException("Unknown Compression: $asInt")
            // @formatter:on
        }

        @JvmStatic
        private val COMPRESSION_LEVEL: Zstd.CompressionLevel = Zstd.CompressionLevel(4)
    }
}
