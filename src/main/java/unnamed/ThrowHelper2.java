package unnamed;

import java.io.IOException;

/**
 * Each static throw method here always throws and never returns normally.
 */
public final class ThrowHelper2 {
    private ThrowHelper2() {}

    public static IOException new_io_ex(String message) {
        return new IOException(message);
    }

    public static void throwIOExceptionMessage(String message) throws IOException {
        throw new IOException(message);
    }

    /**
     * Example: Foo.class and "Failed inserting new row into " give "Failed inserting new row into Foo".
     */
    public static void throwIOExceptionWithDetail(Class<?> c, String message) throws IOException {
        throw new IOException(message + c.getSimpleName());
    }

    public static void throwIllegalArgument() {
        throw new IllegalArgumentException();
    }

    public static void throwRuntimeEmpty() {
        throw new RuntimeException();
    }
}
