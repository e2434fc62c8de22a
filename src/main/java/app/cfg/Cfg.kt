/*
 * Keeps a map from Bytes keys to Nairud values in one file, stored as a single encoded Nairud map,
 * in a directory that a subclass supplies. Every access runs under a Mutex shared per file name
 * and on the IO dispatcher. A read decodes the whole file. A write decodes the file, lets a
 * transformer change the map, then encodes it, writes a temp file and moves it over the real one.
 * A file that cannot be read or decoded is reported to stderr and treated as an empty map.
 */
package app.cfg

import d.nairud.Bytes
import d.nairud.DecodeOptions
import d.nairud.Nairud
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// debug mode
public var DEBUG = false

public const val NAME = "cfg"

public val VERSION: String by lazy {
    fun load_version(): String {
        return Cfg::class.java.getResourceAsStream("/d/cfg/version").use {
            String(it.readBytes(), Charsets.UTF_8).trim()
        }
    }

    load_version()
}

public val TAG: String by lazy {
    fun build_tag(): String {
        return NAME + "::" + VERSION
    }

    build_tag()
}

/**
 * Passed to both decodes of the stored file, with max_container_size set to null.
 */
public val NO_LIMIT_DECODE_OPTIONS: DecodeOptions = DecodeOptions(max_container_size = null)

abstract class Cfg(val file_name: String) {

  companion object {
    // One mutex per file name, shared by all instances
    private val LOCKS by lazy { ConcurrentHashMap<String, Mutex>() }

    /**
     * True only if java.nio.file.Files can be loaded. store_without_lock uses it to choose between
     * Files.move and delete-then-rename.
     */
    private val HAS_NIO_FILES by lazy {
      try {
        Class.forName("java.nio.file.Files")
        true
      } catch (e: LinkageError) {
        false
      } catch (e: ClassNotFoundException) {
        false
      }
    }
  }

  // Instances with the same file_name share one Mutex. If two race here, putIfAbsent keeps the
  // first Mutex stored and returns it, and the loser's new Mutex is dropped.
  @Suppress("PropertyName")
  private val lock by lazy {
    LOCKS[file_name] ?: Mutex().let { LOCKS.putIfAbsent(file_name, it) ?: it }
  }

  // The lock is held across the whole IO block, so a write's read-change-store sequence is never
  // interleaved with another access to the same file name in this process.
  private suspend fun <T> lock_and_run(f: suspend () -> T): T = lock.withLock {
    withContext(context = Dispatchers.IO) { f() }
  }

  // Any failure, such as a missing directory, gives zero bytes, which callers handle the same way
  // as an empty file.
  private suspend fun load_file_or_default_without_lock(): ByteArray = try {
    open_buffered_file_input_stream(name = file_name).use(InputStream::readBytes)
  } catch (e: Throwable) {
    System.err.println("$TAG: $file_name: $e")
    ByteArray(size = 0)
  }

  // createNewFile makes a missing file exist first, so the first read returns zero bytes instead
  // of throwing. It does nothing when the file already exists.
  private fun open_buffered_file_input_stream(name: String): InputStream = File(storage_directory(), name)
    .apply(File::createNewFile)
    .let(::FileInputStream)
    .buffered(bufferSize = 8192)

  private fun open_buffered_file_output_stream(name: String): OutputStream = File(storage_directory(), name)
    .let(::FileOutputStream)
    .buffered(bufferSize = 8192)

  // Corrupt content and an absent file both come back as an empty map, so callers cannot tell them
  // apart.
  private suspend fun read(): Map<Bytes, Nairud> = lock_and_run {
    val data = load_file_or_default_without_lock()
    if (data.isEmpty())
      mapOf()
    else try {
      Nairud.decode(data, NO_LIMIT_DECODE_OPTIONS).`as_map`
    } catch (e: Throwable) {
      System.err.println("$TAG: $file_name: $e")
      mapOf()
    }
  }

  // Writes the full bytes to a temp file named after the target, for example "prefs" becomes
  // "prefs.tmp", and then moves it onto the target.
  private suspend fun store_without_lock(data: ByteArray): Unit = (file_name + ".tmp").also {
    open_buffered_file_output_stream(name = it).use { stream ->
      stream.write(data)
      stream.flush()
    }
  }.let { temp_file_name ->
    val temp_file = File(storage_directory(), temp_file_name)
    val dest_file = File(storage_directory(), file_name)
    try {
      if (HAS_NIO_FILES) {
        val temp_path = temp_file.toPath()
        val dest_path = dest_file.toPath()
        try {
          // An atomic move means a reader sees either the old contents or the new ones, never a
          // partly written file.
          java.nio.file.Files.move(
            temp_path, dest_path,
            java.nio.file.StandardCopyOption.ATOMIC_MOVE,
            java.nio.file.StandardCopyOption.REPLACE_EXISTING
          )
        } catch (e: java.nio.file.AtomicMoveNotSupportedException) {
          // Falls back to a plain replacing move when the filesystem refuses atomic moves, and
          // logs it.
          java.nio.file.Files.move(
            temp_path, dest_path,
            java.nio.file.StandardCopyOption.REPLACE_EXISTING
          )
          System.err.println("$TAG: $e")
        }
      } else {
        // Without nio, the target is deleted before the rename, so for a moment no file exists.
        // Failures here are only logged.
        if (dest_file.exists() && !dest_file.delete()) {
          System.err.println("$TAG: Could not delete existing file: $dest_file")
        }
        if (!temp_file.renameTo(dest_file)) {
          System.err.println("$TAG: Could not rename temp file: $temp_file to: $dest_file")
        }
      }
    } finally {
      // Clean up the temp file if it still exists (e.g., if move operation failed)
      if (temp_file.exists()) {
        // After a successful move the temp file no longer exists. After a failed one it is removed
        // here, so a stale copy does not stay behind.
        temp_file.delete()
      }
    }
  }

  // The map is encoded and stored after every transformer call, even if nothing changed. If the
  // transformer throws, nothing is stored. A corrupt file is replaced by whatever the transformer
  // leaves in an empty map.
  private suspend fun <T> write(transformer: (MutableMap<Bytes, Nairud>) -> T): T = lock_and_run {
    val data = load_file_or_default_without_lock()
    val map = if (data.isEmpty())
      mutableMapOf()
    else try {
      Nairud.decode(data, NO_LIMIT_DECODE_OPTIONS).`as_map`.toMutableMap()
    } catch (e: Throwable) {
      System.err.println("$TAG: $file_name: $e")
      mutableMapOf()
    }

    transformer(map).also {
      Nairud.from(map)
        .encode_as_bytes()
        .let {
          store_without_lock(it)
        }
    }
  }

  abstract fun storage_directory(): File

  fun file(): File = File(storage_directory(), file_name)

  // A missing key counts as 0, so the first id is 1, and a stored 41 yields 42. The increment and
  // the store share one lock, so concurrent calls in this process get distinct ids.
  suspend fun gen_id(key: Bytes): Long = write { map ->
    val id = (map[key]?.map { it.as_long } ?: 0L) + 1L
    map[key] = Nairud.from(id)
    id
  }

  // Each call reads and decodes the whole file.
  suspend fun get(key: Bytes): Nairud? = read().`get`(key)

  // One read serves all keys. Keys that are missing give null at their positions.
  suspend fun get_some(keys: Iterable<Bytes>): List<Nairud?> = read().let { map ->
    keys.map(map::`get`)
  }

  suspend fun set(key: Bytes, value: Nairud?): Nairud? = set_some(listOf(key to value)).first()

  // A null value removes the key. Each result is the key's previous value, in input order. All
  // pairs are applied in one write, so the file is rewritten once. With a duplicate key, the later
  // pair sees the earlier pair's value as its previous value.
  suspend fun set_some(data: Iterable<Pair<Bytes, Nairud?>>): List<Nairud?> = write { map ->
    data.map { (key, value) -> if (value == null) map.remove(key) else map.put(key, value) }
  }
}
