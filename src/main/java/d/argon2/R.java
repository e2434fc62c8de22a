package d.argon2;

public final class R {
    private R() {
    }
}
