/*
 * Decodes a response map into a Code and the raw "data" Nairud, with Code carried as its ordinal.
 */
package d.ass;

import d.nairud.Bytes;
import d.nairud.Nairud;

import java.util.Map;

public final class Response
{
    private static final Bytes KEY_CODE = new Bytes("code");
    private static final Bytes KEY_DATA = new Bytes("data");
    public final Code code;
    public final Nairud data;

    private Response(final Code code, final Nairud data) {
        super();
        this.code = code;
        this.data = data;
    }

    /**
     * The data value is kept as is and is null when the map has no "data" key.
     */
    public static Response try_from_nairud(final Nairud nairud) {
        final Map<Bytes, Nairud> map = nairud.getAs_map();
        return new Response(Code.from_nairud(map.get(KEY_CODE)), map.get(KEY_DATA));
    }

    public enum Code {
        UNKNOWN,
        OK,
        ERR;

        public static Code from_nairud(final Nairud nairud) {
            return try_from_nairud(nairud);
        }

        /**
         * 1 gives OK and 2 gives ERR, while -1 or 3 fall outside the constants and give UNKNOWN,
         * as does 0 by being UNKNOWN's ordinal.
         */
        private static Code try_from_nairud(final Nairud nairud) {
            final int as_int = nairud.getAs_int();
            final Code[] values = values();
            Code code;
            if (as_int < 0 || as_int >= values.length) {
                code = Code.UNKNOWN;
            } else {
                code = values[as_int];
            }
            return code;
        }

        /**
         * Writes the ordinal, the inverse of try_from_nairud, so UNKNOWN, OK and ERR become 0, 1
         * and 2.
         */
        private Nairud to_nairud() {
            return Nairud.Companion.from(Integer.valueOf(this.ordinal()));
        }
    }
}
