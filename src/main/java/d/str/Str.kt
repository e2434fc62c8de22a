/*
 * Trims surrounding whitespace from a char sequence and passes null through unchanged.
 */
package d.str

object Str {
    fun trim(s: CharSequence?): String? {

        return if (null === s) {
             null
        } else {
            s.toString().trim()
        }
    }
}
