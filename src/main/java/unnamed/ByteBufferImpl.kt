/*
 * Wraps a ByteBuffer as a Backing whose equality, hash and text delegate to the buffer. ByteBuffer
 * compares its remaining bytes, so wrappers compare by content, and the hash shifts if position or
 * data change.
 */
package unnamed

import java.nio.ByteBuffer

class ByteBufferImpl(val buffer: ByteBuffer) : Backing {

    override fun equals(other: Any?): Boolean {
        if (other is ByteBufferImpl) {
            @Suppress("NAME_SHADOWING", "LocalVariableName", "KotlinRedundantDiagnosticSuppress", "IDENTITY_SENSITIVE_OPERATIONS_WITH_VALUE_TYPE_WARNING")
            val other = other.buffer
            @Suppress("KotlinRedundantDiagnosticSuppress")
            if (buffer == other) {
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int {
        return buffer.hashCode()
    }

    override fun toString(): String {
        return "ByteBuffer(impl=$buffer)"
    }
}
