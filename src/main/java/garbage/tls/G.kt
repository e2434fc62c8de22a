/*
 * Exposes library-wide constants: a fixed name, a mutable debug flag, and a version parsed once
 * from a bundled resource and joined with the name into a tag.
 */
package garbage.tls

class G {
    companion object {
        const val NAME = "garbage-tls"

        var DEBUG = false

        // Reads the "version" entry from the bundled version.json, dropping quotes,
        // commas, whitespace and any "+..." build suffix.
        val VERSION by lazy {
            // A missing resource makes stream!! throw NullPointerException on first access.
            G::class.java
                .getResourceAsStream("/garbage/tls/version.json")
                .use { stream ->
                    stream!!
                        .bufferedReader()
                        .use {
                            // For example "version": "1.2.3+build", yields 1.2.3; if no line
                            // matches, the final !! throws NullPointerException.
                            it
                                .lineSequence()
                                .map(String::trim)
                                .firstOrNull { x -> x.startsWith("\"version\":") }
                                ?.substring("\"version\":".length)
                                ?.replace("""[",\s]|\+.*""".toRegex(), "")!!
                        }
                }
        }

        val TAG by lazy { "$NAME::$VERSION" }
    }
}
