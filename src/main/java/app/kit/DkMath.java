package app.kit;

public final class DkMath {
    // ==========================================================================
    // CONSTRUCTORS
    // ==========================================================================

    private DkMath() {
    }// DkMath()

    // ==========================================================================
    // PUBLIC METHODS
    // ==========================================================================

    public static int to_int_exact(long value) {
        return Math.toIntExact(value);
    }
}// DkMath
