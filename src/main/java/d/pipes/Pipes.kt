/*
 * Unpacks one Long carrying two descriptors into a PipeInputStream and a PipeOutputStream, and
 * closes both together.
 */
package d.pipes

import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Pipes(fds : Long) : Closeable
	{
		override
		fun close()
			{
				// Each close sits in its own try, so an IOException from the input is printed and
				// the output still gets closed.
				for (closeable in arrayOf<Closeable>(this.input,this.output))
					try
						{
							closeable.close()
						}
					
					catch (exc : IOException) { exc.printStackTrace() }
			}
		
		val input : PipeInputStream
		
		val output : PipeOutputStream
		
		init
			{
				// low 32 bits hold the input fd, high 32 bits the output fd
				val buffer=
						ByteBuffer
								.allocate(Long.SIZE_BYTES)
								.order(ByteOrder.LITTLE_ENDIAN)
								.putLong(fds)
				
				// For fds 0x0000000700000005, little-endian order puts the low bytes first, so
				// getInt(0) gives 5 here and getInt(4) gives 7 below.
				this.input=
						PipeInputStream(buffer.getInt(0))
				
				this.output=
						PipeOutputStream(buffer.getInt(4))
			}
	}
