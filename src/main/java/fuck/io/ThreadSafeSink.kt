/*
 * Routes every Sink operation through one reentrant lock, so no write, flush or close overlaps
 * another.
 */
package fuck.io

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

public class ThreadSafeSink: Sink() {
    private val lock: ReentrantLock = ReentrantLock()

    override fun write(b: Int) = lock.withLock {
        super.write(b)
    }

    /**
     * Sink.write(data) delegates here, so whole-array writes also take the lock.
     */
    override fun write(data: ByteArray, offset: Int, count: Int) = lock.withLock {
        super.write(data, offset, count)
    }

    override fun flush() = lock.withLock {
        super.flush()
    }

    override fun close() = lock.withLock {
        super.close()
    }
}
