package d.apps;

/**
 * d:apps root res package
 */
public final class R {

    private R() {
    }

}
