/*
 * Defines the three Argon2 variants and runs a hash by talking to a native hash server. `hash`
 * starts the server with the numeric options and gets back a handle, which it wraps in `Pipes`. It
 * then writes four values in a fixed order: password, salt, secret key and associated data, with
 * absent values sent as `None`. It reads `Number` progress reports until a `Blob` with the result
 * arrives. The native library is loaded when the enum is initialized, before any external call.
 */
package d.argon2

import d.nairud.Nairud
import d.pipes.Pipes
import java.util.concurrent.CancellationException

enum class Argon2 {
    DataDependent, DataIndependent, Hybrid;

    companion object {
        @JvmStatic
        @JvmName("version_major")
        external fun version_major(): Long

        @JvmStatic
        @JvmName("version_minor")
        external fun version_minor(): Long

        @JvmStatic
        @JvmName("version_patch")
        external fun version_patch(): Long
    }

    init {
        load_native_library()
    }

    /**
     * The id sent to the native side is the ordinal (DataDependent 0, DataIndependent 1, Hybrid
     * 2), so reordering the constants changes which variant is requested.
     */
    internal val id: UByte = ordinal.toUByte()

    fun hash(password: ByteArray, salt: ByteArray, options: Options, progress: (Double) -> ProgressAction = { ProgressAction.Continue }): ByteArray {
        val pointer = start_hash_server(id, options.memory.kib, options.passes.value, options.lanes.value, options.tag_len.value)

        // A raw result equal to an `Error` id (0 maps to `Failed`) is treated as a failure and
        // raised as `IllegalStateException`.
        Error.match(pointer)?.let { error("Failed to start a new hash server: $it") }

        // `use` closes the pipes on every exit, including cancellation and decode errors; the
        // block's last expression becomes the returned bytes.
        return Pipes(pointer).use { pipes ->
            val output = pipes.output
            Nairud.from(password).encode(output)
            Nairud.from(salt).encode(output)

            val secretKey = options.secret_key
            if (secretKey == null) Nairud.None.encode(output) else Nairud.from(secretKey.value).encode(output)

            val associatedData = options.associated_data
            if (associatedData == null) Nairud.None.encode(output) else Nairud.from(associatedData.value).encode(output)

            // Flushing is required before blocking on the input, or the server may never receive
            // the buffered inputs.
            output.flush()

            // The server reports progress as numbers until it sends the resulting blob
            var nairud: Nairud = Nairud.decode(pipes.input, NO_LIMIT_DECODE_OPTIONS)
            while (nairud is Nairud.Number) {
                when (progress(nairud.as_f64)) {
                    ProgressAction.Continue -> {}
                    ProgressAction.Cancel -> {
                        // A `None` sent back tells the server to stop; it is flushed before
                        // throwing so the server sees it.
                        Nairud.None.encode(pipes.output)
                        pipes.output.flush()
                        throw CancellationException("User Cancelled")
                    }
                }
                nairud = Nairud.decode(pipes.input, NO_LIMIT_DECODE_OPTIONS)
            }

            // Only a `Blob` may end the progress stream; any other type is rejected.
            if (nairud !is Nairud.Blob) {
                throw RuntimeException("Unexpected data type: $nairud")
            }
            nairud.materialize()
        }
    }

    @JvmName("start_hash_server")
    private external fun start_hash_server(variant: UByte, memory_in_kib: UInt, passes: UInt, lanes: UInt, tag_len: UInt): Long
}
