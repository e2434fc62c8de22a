package app.kit;

import java.io.PrintWriter;
import java.io.StringWriter;

import unnamed.CryptoHelpers;

public final class Err {
    private Err() {
    }

    public static String print(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return CryptoHelpers.concatFourStrings("[", e.getMessage(), "]\n\n", sw.toString());
    }
}
