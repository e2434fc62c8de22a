package unnamed;

/**
 * Each static method here always throws and never returns normally.
 */
public final class ExceptionHelpers {
    private ExceptionHelpers() {}

    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }
}
