/*
 * Sealed hierarchy of unchecked errors, one subclass per failure kind; only ReadError and
 * WriteError can carry an underlying cause.
 */
package d.nairud

sealed class NairudException(message: String, cause: Throwable? = null) : RuntimeException(message, cause) {
	class InvalidFormat(message: String) : NairudException(message)

	class InvalidKind(message: String) : NairudException(message)

	class ValueOutOfRange(message: String) : NairudException(message)

	class ReadError(message: String, cause: Throwable? = null) : NairudException(message, cause)

	class WriteError(message: String, cause: Throwable? = null) : NairudException(message, cause)
}
