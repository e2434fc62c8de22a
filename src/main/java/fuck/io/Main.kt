/*
 * Holds library-wide constants and a debug flag, with the version read lazily from a bundled
 * resource on first access.
 */
package fuck.io

import java.io.InputStream

public const val NAME: String = "fuck-io"

public val VERSION: String by lazy {
    load_res("/fuck/io/version") { stream ->
        stream.bufferedReader().readLine().trim()
    }
}
public val TAG: String by lazy { "${NAME}::$VERSION" }

public var DEBUG: Boolean = false

/**
 * Throws NullPointerException if the resource is missing, and use closes the stream after f
 * returns or throws.
 */
public fun<T> load_res(path: String, f: (InputStream) -> T): T {
    object{}.javaClass.getResourceAsStream(path)!!.use {
        return f(it)
    }
}
