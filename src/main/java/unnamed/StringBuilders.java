package unnamed;

/**
 * Static StringBuilder helpers with no instances.
 */
public final class StringBuilders {
    private StringBuilders() {}

    /**
     * Example: "a", "b", "c" give a builder holding "abc", ready for more appends.
     */
    public static StringBuilder newBuilderConcat(String s, String s2, String s3) {
        return new StringBuilder(s).append(s2).append(s3);
    }
}
