package d.fad7;

public final class D {
    private D() {}

    public static final String VERSION = "0.22.1+d";
    public static final String TAG = "FAD7::0.22.1+d";
    public static boolean DEBUG;
}
