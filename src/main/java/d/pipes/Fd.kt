/*
 * Wraps a raw integer file descriptor in a java.io.FileDescriptor and releases it on close. When
 * DickCheck.IS_IT is true, the wrapper adopts the descriptor through
 * android.os.ParcelFileDescriptor by reflection and takes its FileDescriptor. Otherwise it builds
 * the FileDescriptor through its non-public int constructor. The constructor's branch decides
 * which object close() later shuts.
 */
package d.pipes

import d.dick_check.DickCheck
import java.io.Closeable
import java.io.FileDescriptor

class Fd(raw : Int) : Closeable
	{
		private
		// Holds the adopted ParcelFileDescriptor, or null exactly when the plain constructor
		// branch ran; close() relies on this to pick its path.
		val parcel_fd : Any?
		
		val fd : FileDescriptor
		
		init
			{
				if (DickCheck.IS_IT)
					{
						// adoptFd is static, so the receiver passed to invoke is null.
						this.parcel_fd=
								ParcelFileDescriptor_adoptFd_Int // ParcelFileDescriptor.adoptFd(<fd>)
										.invoke(null,raw)
						
						this.fd=
								ParcelFileDescriptor_getFileDescriptor // PFD.getFileDescriptor()
										.invoke(this.parcel_fd)
										as FileDescriptor
					}
				
				else
					{
						this.parcel_fd=null
						
						this.fd=
								FileDescriptor::class.java.getDeclaredConstructor(Int::class.java)
										.also { ctor -> ctor.isAccessible=true }
										.newInstance(raw)
					}
			}
		
		override fun close()
			{
				if (this.parcel_fd==null) // plain FileDescriptor: close it through its hidden close()
					FileDescriptor::class.java.getDeclaredMethod("close")
							.also { method -> method.isAccessible=true }
							.invoke(this.fd)
				else
					this.parcel_fd::class.java.getMethod("close").invoke(this.parcel_fd)
			}
		
		companion object
			{
				private
				// The class lookups are lazy, so they run only when the ParcelFileDescriptor
				// branch is first taken.
				val ParcelFileDescriptor by lazy { Class.forName("android.os.ParcelFileDescriptor") }
				
				internal
				val ParcelFileDescriptor_adoptFd_Int by lazy { ParcelFileDescriptor.getDeclaredMethod("adoptFd",Int::class.java) }
				
				internal
				val ParcelFileDescriptor_getFileDescriptor by lazy { ParcelFileDescriptor.getDeclaredMethod("getFileDescriptor") }
			}
	}
