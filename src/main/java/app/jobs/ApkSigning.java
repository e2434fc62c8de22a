package app.jobs;

public final class ApkSigning {
    // ==========================================================================
    // PUBLIC CONSTS
    // ==========================================================================

    public static final String TYPE = "";

    public static final int ERROR_LOADING_KEYSTORE = 3;

    public static final int ERROR_INSUFFICIENT_STORAGE = 1;

    public static final int ERROR_INVALID_INPUT = 2;

    // ==========================================================================
    // CONSTRUCTORS
    // ==========================================================================

    private ApkSigning() {
    }
}
