/*
 * Holds this module's version string and the log tag built from it.
 */
package d.recent_updates;

public final class D
{
    public static final String VERSION = "0.2.0";
    public static final String TAG = "recent-updates::" + VERSION;
    
    private D() {}
}
