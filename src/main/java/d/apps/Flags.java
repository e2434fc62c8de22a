/*
 * Holds one mutable static boolean switch that starts off false.
 */
package d.apps;

@SuppressWarnings("all")
public final class Flags {

    public static boolean enabled = false;
}
