/*
 * Package-level name and debug flag, plus a version read once from a bundled resource and trimmed,
 * and a tag joining name and version.
 */
@file:JvmName("NairudKt")

package d.nairud

// literals
const val NAME: String = "Nairud"

// variables
var DEBUG: Boolean = false

val VERSION: String by lazy {
	fun readVersion(): String {
		Nairud::class.java.getResourceAsStream("/d/nairud/version")!!.use {
			return it.readBytes().toString(Charsets.UTF_8).trim()
		}
	}
	readVersion()
}

val TAG: String by lazy {
	fun buildTag(): String = "$NAME::$VERSION"
	buildTag()
}
