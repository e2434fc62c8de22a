/*
 * Bundles message chunk size, a wrapped maximum message size and a read/write timeout, with
 * milliseconds as the declared time unit.
 */
package d.kargadan

import java.util.concurrent.TimeUnit

public class Options(val message_chunk_size: Int, val max_message_size: MaxMessageSize, val rw_timeout: Long) {

    @Suppress("EXPERIMENTAL_FEATURE_WARNING")
    @JvmInline
    public value class MaxMessageSize(val data: Int)

    companion object {
        @JvmStatic
        val TIME_UNIT: TimeUnit = TimeUnit.MILLISECONDS
    }
}
