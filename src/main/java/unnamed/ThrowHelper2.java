package unnamed;

/**
 * Static helpers that always throw. Only the member that the built code calls is here.
 */
public final class ThrowHelper2 {
    private ThrowHelper2() {
    }

    public static void throwRuntimeEmpty() {
        throw new RuntimeException();
    }
}
