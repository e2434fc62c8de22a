/*
 * DispatchFunction is a one-argument function object: arg is fixed at construction, param1 comes
 * with each call, and kind selects the branch. Most branches cast both values to the types that
 * kind expects and forward them to a static helper, returning its result. Kind 2 instead copies
 * one fixed-size slice of an ApkUriSource's content URI into a temporary file and returns it as a
 * FilePart. A value of the wrong type for the chosen kind fails its cast with ClassCastException.
 */
package unnamed

import app.kit.TmpFiles
import app.cfg.Cfg
import d.nairud.Bytes
import d.pc2.Encoder
import fuck.io.LimitedInputStream
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CompletableFuture
import kotlin.collections.AbstractCollection
import kotlin.collections.AbstractMap
import kotlin.io.TextStreamsKt
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KTypeProjection
import kotlin.sequences.`SequencesKt___SequencesKt$minus$2`
import kotlin.sequences.`SequencesKt___SequencesKt$minus$3`
import kotlin.sequences.`SequencesKt___SequencesKt$minus$4`
import kotlin.text.`MatcherMatchResult$groups$1`
import kotlinx.coroutines.channels.BroadcastKt
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.future.FutureKt
import kotlinx.coroutines.internal.ExceptionsConstructorKt

/**
 * Any kind outside 0..13, negatives included, falls to the TypeReference branch.
 */
class DispatchFunction(val arg: Any?, val kind: Int) : (Any?) -> Any? {

    override fun invoke(param1: Any?): Any? =
        when (kind) {
            // Kinds 0, 10, 11 and 12 pass param1 through uncast.
            0    -> AbstractCollection.a(arg as AbstractCollection<*>, param1)
            1    -> AbstractMap.a(arg as AbstractMap<*, *>, param1 as Map.Entry<*, *>?)
            2    -> {
                // Copies one 50 MiB part of the source URI into a temporary file
                val source = arg as ApkUriSource
                val part = param1 as Long
                val uri = source.uri
                val tmpFiles: TmpFiles = source.tmpFiles
                // Part 2 starts 104857600 bytes in.
                val offset = part * 52428800L
                val size = source.size
                // The last part is shorter: with size 120000000, part 2 gets min(52428800,
                // 15142400) = 15142400 bytes, while part 3 gives a negative length and throws
                // below.
                val length = Math.min(52428800L, size - offset)
                if (length <= 0L) {
                    throw IOException("Invalid part $part for size $size")
                }
                // The temp file is made before the URI is opened, so the catch can remove it
                // whichever step fails.
                val file = tmpFiles.make()
                try {
                    val input = source.context.contentResolver.openInputStream(uri)
                        ?: throw IOException("Failed to open: $uri")
                    // The cap covers the skipped prefix plus the part's length, because skipping
                    // also consumes this stream; copyTo then stops at the part's end.
                    LimitedInputStream(input.buffered(), length + offset).use { stream ->
                        var left = offset
                        while (left > 0L) {
                            var skipped = stream.skip(left)
                            // skip may return 0 before end of data, so a one-byte read either
                            // advances by one or reveals the stream ended early.
                            if (skipped <= 0L) {
                                if (stream.read() < 0) {
                                    throw IOException("Failed to skip, expecting data left: $left")
                                }
                                skipped = 1L
                            }
                            left -= skipped
                        }
                        FileOutputStream(file).buffered().use { output ->
                            stream.copyTo(output)
                            output.flush()
                        }
                    }
                } catch (e: Throwable) {
                    // No file is left behind for a failed part; the original exception is rethrown
                    // unchanged.
                    tmpFiles.delete(file)
                    throw e
                }
                // The part's starting offset travels with the file so callers know where its bytes
                // belong.
                FilePart(offset, file)
            }
            3    -> BroadcastKt.a(arg as ReceiveChannel<*>, param1 as Throwable?)
            4    -> Cfg.nextIdFor(arg as Iterable<*>, param1 as Map<*, *>?)
            5    -> Cfg.nextIdForBytes(arg as Bytes, param1 as Map<*, *>?)
            6    -> Encoder.writeBytes(arg as ByteArrayOutputStream, param1 as ByteArray?)
            7    -> ExceptionsConstructorKt.b(arg as Function1<*, *>, param1 as Throwable?)
            8    -> FutureKt.a(arg as CompletableFuture<*>, param1 as Throwable?)
            9    -> `MatcherMatchResult$groups$1`.b(arg as `MatcherMatchResult$groups$1`, param1 as Int?)
            10   -> `SequencesKt___SequencesKt$minus$2`.a(arg as Array<*>, param1)
            11   -> `SequencesKt___SequencesKt$minus$3`.a(arg as Collection<*>, param1)
            12   -> `SequencesKt___SequencesKt$minus$4`.a(arg as List<*>, param1)
            13   -> TextStreamsKt.a(arg as ArrayList<*>, param1 as String?)
            else -> TypeReference.a(arg as TypeReference, param1 as KTypeProjection?)
        }
}
