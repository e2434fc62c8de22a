package d.argon2

/** Configuration for an `Argon2` run: an optional [secret_key] and [associated_data], plus the [memory], [passes],
  * [lanes] and [tag_len] parameters. */
data class Options(
  val secret_key: SecretKey?, val associated_data: AssociatedData?, val memory: Memory, val passes: Passes, val lanes: Lanes,
  val tag_len: TagLen)
