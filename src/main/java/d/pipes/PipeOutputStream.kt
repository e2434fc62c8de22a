/*
 * An OutputStream over a raw pipe descriptor, built like PipeInputStream: Fd supplies the
 * FileDescriptor, and every write and flush goes to a FileOutputStream.
 */
package d.pipes

import java.io.Closeable
import java.io.FileOutputStream
import java.io.OutputStream

class PipeOutputStream(raw_fd : Int) : OutputStream()
	{
		private
		val fd=					Fd(raw_fd)
		
		private
		val file_output_stream=	FileOutputStream(this.fd.fd)
		
		override
		fun close()
			{
				// The stream is closed before the Fd, so the descriptor is released only after the
				// stream is done with it.
				listOf<Closeable>(this.file_output_stream,this.fd).forEach { closeable -> closeable.close() }
			}
		
		override
		fun flush()
			{
				// FileOutputStream writes directly to the descriptor, so this flush has no
				// buffered bytes of its own to push.
				this.file_output_stream.flush()
			}
		
		override
		fun write(data : ByteArray)
			{
				this.file_output_stream.write(data)
			}
		
		override
		fun write(data : Int)
			{
				this.file_output_stream.write(data)
			}
		
		override
		fun write(data : ByteArray, offset : Int, len : Int)
			{
				this.file_output_stream.write(data,offset,len)
			}
	}
