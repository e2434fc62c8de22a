package d.sp.utils;

/**
 * String helpers.
 */
public final class Strings {

    private Strings() {}

    /**
     * Joins the objects' string forms with single spaces, e.g. for SQL: join("status", '=', -2)
     * gives "status = -2". A null object gives "null".
     */
    public static String join(Object... objects) {
        return joinWith(' ', objects);
    }

    /**
     * Joins the objects' string forms with the separator.
     */
    public static String joinWith(char separator, Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < objects.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(objects[i]);
        }
        return sb.toString();
    }

    /**
     * Returns the text as a String, trimmed if asked; null stays null.
     */
    public static String toString(CharSequence text, boolean trim) {
        if (text == null) {
            return null;
        }
        String s = text.toString();
        return trim ? s.trim() : s;
    }
}
