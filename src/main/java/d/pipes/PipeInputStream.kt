/*
 * An InputStream over a raw pipe descriptor: Fd turns the int into a FileDescriptor, and every
 * read delegates to a FileInputStream on it.
 */
package d.pipes

import java.io.Closeable
import java.io.FileInputStream
import java.io.InputStream

class PipeInputStream(raw_fd : Int) : InputStream()
	{
		private
		val fd=					Fd(raw_fd)
		
		private
		val file_input_stream=	FileInputStream(this.fd.fd)
		
		override
		fun close()
			{
				// The FileInputStream is closed first, then the Fd that owns the descriptor.
				listOf<Closeable>(this.file_input_stream,this.fd).forEach { c -> c.close() }
			}
		
		override
		fun read(data : ByteArray) : Int
			=	this.file_input_stream.read(data)
		
		override
		fun read() : Int
			=	this.file_input_stream.read()
		
		override
		fun read(data : ByteArray, offset : Int, len : Int) : Int
			=	this.file_input_stream.read(data,offset,len)
	}
