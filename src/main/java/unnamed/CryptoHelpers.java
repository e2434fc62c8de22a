package unnamed;

public final class CryptoHelpers {
    private CryptoHelpers() {
    }

    public static String concatFourStrings(String s, String s2, String s3, String s4) {
        return s + s2 + s3 + s4;
    }
}
