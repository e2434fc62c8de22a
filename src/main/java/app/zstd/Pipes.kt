/*
 * Wraps two 32-bit descriptors packed into one Long as pipe input and output streams, closing both
 * together.
 */
package app.zstd

import d.pipes.PipeInputStream
import d.pipes.PipeOutputStream

import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Pipes(fds: Long): Closeable {
  val input: PipeInputStream
  val output: PipeOutputStream

  init {
    // Little-endian: the low 32 bits of fds become input and the high 32 bits output.
    val bytes = ByteBuffer
      .allocate(2 * Int.SIZE_BYTES)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putLong(fds)

    input = PipeInputStream(bytes.getInt(0))
    output = PipeOutputStream(bytes.getInt(Int.SIZE_BYTES))
  }

  override fun close() {
    for (it in listOf(input, output))
      try {
        it.close()
      } catch (e: IOException) {
        e.printStackTrace()
      }
  }
}
