/*
 * Package-level settings, where TAG combines the name with VERSION, read lazily from the first
 * line of a classpath resource.
 */
package d.pipes

import java.io.BufferedInputStream
import java.io.InputStream

const
val
NAME
									= "pipes"

val VERSION by lazy { load_res("/d/pipes/version") { input : InputStream -> input.bufferedReader().readLine().trim() } }

var DEBUG									= false

val TAG by lazy { "pipes::${VERSION}" }

/**
 * The !! throws if the resource is absent; both the raw and the buffered stream are closed by use.
 */
fun <T> load_res(path : String, f : (InputStream) -> T) : T
	=	object {}.javaClass.getResourceAsStream(path)!!.use { input -> BufferedInputStream(input).use(f) }
