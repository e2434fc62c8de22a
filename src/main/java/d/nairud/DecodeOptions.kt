package d.nairud

/**
 * Options for use in decoding.
 *
 * @param max_container_size The max container size, or `null`.
 */
class DecodeOptions(
	val max_container_size: Int?
)
