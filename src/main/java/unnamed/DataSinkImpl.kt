/*
 * Wraps an apksig DataSink as a Backing, delegating equals, hashCode and toString to the sink. Two
 * wrappers are therefore equal exactly when their sinks' own equals says so.
 */
package unnamed

import com.android.apksig.util.DataSink

class DataSinkImpl(val sink: DataSink) : Backing {

    override fun equals(other: Any?): Boolean {
        if (other is DataSinkImpl) {
            @Suppress("NAME_SHADOWING", "LocalVariableName", "KotlinRedundantDiagnosticSuppress", "IDENTITY_SENSITIVE_OPERATIONS_WITH_VALUE_TYPE_WARNING")
            val other = other.sink
            @Suppress("KotlinRedundantDiagnosticSuppress")
            if (sink == other) {
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int {
        return sink.hashCode()
    }

    override fun toString(): String {
        return "DataSink(impl=$sink)"
    }
}
