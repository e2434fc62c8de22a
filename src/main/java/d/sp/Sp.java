package d.sp;

/**
 * Library-wide switches of the simple provider library.
 */
public final class Sp {

    private Sp() {}

    /**
     * Turns on debug logging.
     */
    public static final boolean DEBUG = false;
}
