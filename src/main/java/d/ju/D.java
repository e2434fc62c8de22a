/*
 * Holds version and tag strings and a mutable DEBUG flag that defaults to false.
 */
package d.ju;

public final class D {
    private D() {}

    public static final String VERSION = "0.6.0";

    public static final String TAG = "JU::0.6.0";

    public static boolean DEBUG;
}
