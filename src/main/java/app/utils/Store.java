package app.utils;

/**
 * Constants for app store.
 */
public final class Store {

    /**
     * Support email.
     */
    public static final String SUPPORT_EMAIL = "support@mail.example";

    /**
     * Disables the default constructor.
     */
    private Store() {
    }

}
