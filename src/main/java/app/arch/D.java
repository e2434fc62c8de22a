package app.arch;

public final class D {
    private D() {}

    public static final String VERSION = "0.2.0";
    public static final String TAG = "DA::0.2.0";
    public static boolean DEBUG;
}
