/*
 * Holds the log tag, built from library name and version, plus a global debug switch.
 */
package d.apps;

final public class D {

    public final static String TAG = "d:apps" + ":" + "0.5.8";
    public final static String VERSION_NAME = "0.5.8";

    /**
     * set TRUE on debugging
     */
    public static boolean DEBUG;

    private D() {
    }

}
