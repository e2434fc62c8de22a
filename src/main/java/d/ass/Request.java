/*
 * Builds request maps in Nairud form: to_nairud stores the name and payload under "name" and
 * "data", and new_data wraps a payload under "data" alone.
 */
package d.ass;

import d.nairud.Bytes;
import d.nairud.Nairud;

import java.util.Map;
import java.util.TreeMap;

public final class Request {
    private static final Bytes KEY_NAME = new Bytes("name");
    private static final Bytes KEY_DATA = new Bytes("data");
    private final String name;
    private final Nairud data;

    public Request(final String name, final Nairud data) {
        super();
        this.name = name;
        this.data = data;
    }

    public static Nairud new_data(final Nairud nairud) {
        Map<Bytes, Nairud> map = new TreeMap<Bytes, Nairud>();
        // A null payload yields an empty map rather than a "data" entry.
        if (nairud != null) {
            map.put(Request.KEY_DATA, nairud);
        }
        return Nairud.Companion.from(map);
    }

    public final Nairud to_nairud() {
        final Map<Bytes, Nairud> map = new TreeMap<Bytes, Nairud>();
        final Nairud.Companion companion = Nairud.Companion;
        map.put(KEY_NAME, companion.from(name));
        map.put(KEY_DATA, data);
        return companion.from(map);
    }
}
