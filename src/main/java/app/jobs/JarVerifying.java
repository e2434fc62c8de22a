package app.jobs;

public final class JarVerifying {
    // ==========================================================================
    // PUBLIC CONSTS
    // ==========================================================================

    public static final String TYPE = "";

    public static final int ERROR_INVALID_INPUT = 1;
    public static final int ERROR_INSUFFICIENT_STORAGE = 2;

    // ==========================================================================
    // CONSTRUCTORS
    // ==========================================================================

    private JarVerifying() {
    }
}
