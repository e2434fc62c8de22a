package app.cfg

import d.nairud.DecodeOptions

// debug mode
public var DEBUG = false

public const val NAME = "cfg"

/**
 * Loaded on first use and trimmed, so a trailing newline in the resource is dropped.
 */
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
        // Reading TAG forces VERSION to load.
        return NAME + "::" + VERSION
    }

    build_tag()
}

public val NO_LIMIT_DECODE_OPTIONS: DecodeOptions = DecodeOptions(max_container_size = null)
