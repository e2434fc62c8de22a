package unnamed;

/**
 * Static string helpers with no instances.
 */
public final class StringHelpers {
    private StringHelpers() {}

    public static String concat(String s, String s2) {
        return s.concat(s2);
    }

    public static String concatStrings(String... strings) {
        StringBuilder sb = new StringBuilder();
        for (String s : strings) sb.append(s);
        return sb.toString();
    }

    /**
     * Example: 3, "code=", ", count=" give a builder holding "code=3, count=".
     */
    public static StringBuilder newBuilderIntStrings(int i, String str, String str2) {
        return new StringBuilder(str).append(i).append(str2);
    }
}
