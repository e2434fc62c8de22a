/*
 * Compiles a glob-like search string into a case-insensitive regex once, at construction, and then
 * tests text against it. build_pattern buffers literal characters and flushes them, quoted,
 * whenever '*', whitespace or '?' appears. contains finds the pattern anywhere in the text, while
 * matches needs the whole text to match. Both return false for null text or for a null or blank
 * source.
 */
package d.str

import java.util.regex.Pattern

class Wildcard(s: String?) {

    /**
     * Null when the source is null or blank, so every test then returns false.
     */
    val re = build_pattern(s)

    fun contains(pattern: CharSequence?  ): Boolean {

        if (null === pattern) {

            return false
        }

        return re?.matcher( pattern)?.find() ?: false
    }

    fun matches(pattern: CharSequence?): Boolean {
        if (null === pattern) {
            return false
        }

        return this.re?.matcher( pattern)?.matches() ?: false
    }

    companion object {

        private const val ALL = ".*?"

        private fun append_part(part: StringBuilder, whole: StringBuilder) {
            if (part.length > 0) {
                whole.append(Pattern.quote(part.toString()))
                part.setLength(0)
            }
        }

        private fun build_pattern(s: String?): Pattern? {
            val str = s?.trim() ?: return null
                    if (str.isEmpty()) {
                        return null
                    }
            // Starts with room for 1.5 times the input, and the builder grows if it needs more.
            val whole = StringBuilder((str.length * 15) / 10)
            val part = StringBuilder(str.length)

            for (i in str.indices) {
                val ch = str[i]

                if (Character.isWhitespace(ch) || ch == '*') {
                    append_part(part, whole)

                    // Checks whether whole already ends with ALL, so "a  *b" gives a single .*?
                    // between the quoted a and b.
                    val sub = if (whole.length < ALL.length) {
                        null
                    } else {
                        whole.substring(whole.length - ALL.length)
                    }

                    // Consecutive wildcards collapse into a single lazy match
                    if ( sub != ALL ) {
                        whole.append(ALL)
                    }
                } else if (ch == '?') {
                    append_part(part, whole)
                    whole.append('.')
                } else {
                    part.append(ch)
                }
            }

            append_part(part, whole)

            if (whole.length <= 0) {
                whole.append(ALL)
            }

            return Pattern.compile(whole.toString(), Pattern.DOTALL or Pattern.CASE_INSENSITIVE)
        }
    }
}
