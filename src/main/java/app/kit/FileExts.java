package app.kit;

public final class FileExts {
    // ==========================================================================
    // PUBLIC CONSTS
    // ==========================================================================

    public static final String SPLIT_APKS = "split-apks";

    public static final String APK = "apk";

    // ==========================================================================
    // CONSTRUCTORS
    // ==========================================================================

    private FileExts() {
    }// FileExts()
}// FileExts
