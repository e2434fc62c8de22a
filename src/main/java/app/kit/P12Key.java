package app.kit;

import java.io.Serializable;

public final class P12Key implements Serializable {
    public final long alias_expiration_date;
    public final char[] password;
    public final char[] alias_password;

    public final byte[] data;

    public final String file_name;
    public final String alias;


    public P12Key(String file_name, char[] password, String alias, char[] alias_password, long alias_expiration_date, byte[] data) {
        this.file_name = file_name;
        this.password = password;
        this.alias = alias;
        this.alias_password = alias_password;
        this.alias_expiration_date = alias_expiration_date;
        this.data = data;
    }

    private static final long serialVersionUID = 0L;
}
