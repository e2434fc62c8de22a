package d.ads;

public final class R {

    private R() {
    }

}
