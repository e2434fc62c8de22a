/*
 * Holds the library's name, version and log tag. VERSION is read lazily from the first line of a
 * bundled resource through load_res, and TAG joins the name and version with "::".
 */
package d.belmenia

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

// debug mode
public var DEBUG = false

public const val NAME = "dick-billing"

public val VERSION: String by lazy {
    fun read_version(in_: InputStream): String {
        return BufferedReader(InputStreamReader(in_, Charsets.UTF_8), 8192).readLine().trim()
    }

    fun load_version(): String {
        return load_res("/d/dick-billing/version", ::read_version)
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
 * A missing resource makes !! throw a NullPointerException. The stream is closed after f, whether
 * f returns or throws.
 */
public fun <T> load_res(path: String, f: (in_: InputStream) -> T): T {
    // an anonymous object gives a class to resolve the resource against
    val in_ = object {}.javaClass.getResourceAsStream(path)!!

    return in_.use {
        f(it)
    }
}
