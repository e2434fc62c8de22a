package d.zeros

import java.io.InputStream

/**
 * Runs f on a classpath resource and closes it afterwards; a missing resource throws.
 */
fun <T> load_res(
    path: String,
    f: InputStream.() -> T
): T {

    return Zeros::class.java.getResourceAsStream( path)!!.use (f)
}
