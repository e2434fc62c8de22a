package app.kit

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class TmpFiles : Closeable {
    private val files = ConcurrentHashMap.newKeySet<File>()

    fun clean() {
        // The set is copied and each file is removed from it before deleting, so a delete() running
        // meanwhile finds nothing left to remove.
        val iterator = files.toSet().iterator()

        while (iterator.hasNext()) {
            val file = iterator.next()
            if (files.remove(file)) {
                file.delete()
            }
        }
    }

    override fun close() {
        clean()
    }

    fun delete(file: File) {
        // Only a file still tracked by this instance is deleted, and each tracked file is deleted
        // at most once.
        if (files.remove(file)) {
            file.delete()
        }
    }

    @Throws(IOException::class)
    fun make(): File {
        val file = File.createTempFile("eadeef0a-1efd1ed7", "f800c3e5-c66c5f71")
        files.add(file)
        return file
    }
}
