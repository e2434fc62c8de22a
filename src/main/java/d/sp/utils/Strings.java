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
     * Returns the text as a trimmed String. Null gives "" when nonNull is set, as every caller
     * treats null and empty text alike; else it stays null.
     */
    public static String toString(CharSequence text, boolean nonNull) {
        if (text == null) {
            return nonNull ? "" : null;
        }
        return text.toString().trim();
    }
}
