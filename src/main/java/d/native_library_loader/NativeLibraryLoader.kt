/*
 * Loads native libraries packaged as classpath resources. Unless DickCheck.IS_IT holds, each
 * resource is copied into a new temp directory, renamed to its content hash and loaded by absolute
 * path. A concurrent key set records resource paths, so a resource that loaded successfully is not
 * extracted again. When DickCheck.IS_IT holds, a library name is cut from the path and loaded
 * through the system library path instead.
 */
package d.native_library_loader

import d.dick_check.DickCheck
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.encoding.Base64
import kotlin.io.path.absolutePathString
import kotlin.io.path.createTempDirectory
import kotlin.io.path.createTempFile
import kotlin.io.path.deleteIfExists

object NativeLibraryLoader {
	@JvmStatic
	private val RES_PATHS = ConcurrentHashMap.newKeySet<String>()

	/**
	 * Assumes the library to load is the file name being stripped of `lib` and `.so`.
	 */
	@JvmStatic
	internal val LIB_NAME_STRIPPER = Regex("(^.+/lib)|(\\.so$)")

	/**
	 * Extract [res_path] to a deleteOnExit file and [System.load] it, once per [res_path].
	 */
	fun load(res_path: String) {
		if (DickCheck.IS_IT) {
			// Example: /native/libfoo.so becomes foo, which loadLibrary maps back to the
			// platform's file name.
			System.loadLibrary(LIB_NAME_STRIPPER.replace(res_path, ""))
			return
		}
		val extractAndLoad: (String) -> Boolean = {
			System.load(extract_to_temp(res_path).absolutePathString())
			true
		}
		// computeIfAbsent on the key set's backing map runs extractAndLoad atomically once per
		// path; if it throws, nothing is stored and a later call retries.
		RES_PATHS.map.computeIfAbsent(res_path, extractAndLoad)
	}

	private fun extract_to_temp(res_path: String): Path {
		val temp_dir = createTempDirectory()

		// deleteOnExit runs in reverse registration order, so the library file registered later is
		// deleted before this directory.
		temp_dir.toFile().deleteOnExit()

		val digest = new_digest()
		val tmp = createTempFile(temp_dir)

		try {
			val res_stream = NativeLibraryLoader::class.java.getResourceAsStream(res_path)
				?: throw IllegalStateException("Resource not found on the classpath: $res_path")

			res_stream.use { i ->
				DigestOutputStream(Files.newOutputStream(tmp).buffered(), digest).use { dos -> i.copyTo(dos) }
			}

			// URL-safe Base64 of the digest keeps the hash usable as a file name.
			val target_path = temp_dir.resolve(Base64.UrlSafe.encode(digest.digest()) + ".so")
			install(tmp, target_path)
			target_path.toFile().deleteOnExit()

			return target_path
		} catch (e: Throwable) {
			tmp.deleteIfExists()
			throw e
		}
	}

	private fun install(tmp: Path, target: Path) {
		try {
			// A move that fails because the target exists keeps that file and discards the copy;
			// without atomic support, a plain move is used.
			Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE)
		} catch (_: FileAlreadyExistsException) {
			Files.deleteIfExists(tmp)
		} catch (_: AtomicMoveNotSupportedException) {
			Files.move(tmp, target)
		}
	}

	/**
	 * Falls back to SHA-256 when the runtime lacks SHA3-256.
	 */
	private fun new_digest(): MessageDigest = try {
		MessageDigest.getInstance("SHA3-256")
	} catch (_: NoSuchAlgorithmException) {
		MessageDigest.getInstance("SHA-256")
	}
}
