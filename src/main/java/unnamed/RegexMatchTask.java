/*
 * Defers a Kotlin Regex call on a captured input and start index until invoke() runs, then returns
 * what Regex.a gives for that triple.
 */
package unnamed;

import kotlin.jvm.functions.Function0;
import kotlin.text.Regex;

public final class RegexMatchTask implements Function0
{
    public final Regex regex;
    public final CharSequence input;
    public final int startIndex;

    public RegexMatchTask(final Regex regex, final CharSequence input, final int startIndex) {
        this.regex = regex;
        this.input = input;
        this.startIndex = startIndex;
    }

    @Override
    public final Object invoke() {
        return Regex.a(this.regex, this.input, this.startIndex);
    }
}
