/*
 * Holds a package name, one optional URI, one optional user message and an optional set of
 * signatures for a request about a package. The constructor trims the strings. to_nairud encodes
 * the fields as a Nairud map: single values are wrapped in lists, and the signatures entry is left
 * out when there are none.
 */
package app.server;

import d.nairud.Bytes;
import d.nairud.Nairud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class RequestOfPackage {
    public final String package_name;
    public final String uri;
    public final String user_message;

    /* Optional */
    public final Set<Bytes> signatures;

    public RequestOfPackage(String package_name,
                            String uri,
                            String user_message,
                            Set<Bytes> signatures) {
        this.package_name = trim(package_name);
        this.uri = trim(uri);
        this.user_message = trim(user_message);
        this.signatures = signatures;
    }

    private static String trim(String value) {
        // Null stays null, so to_nairud can send an empty list; a whitespace-only string becomes
        // "", not null.
        return value != null ? value.trim() : null;
    }

    public Nairud to_nairud() {
        // TreeMap orders the entries by key instead of by insertion order.
        final Map<Bytes, Nairud> m = new TreeMap<>();

        m.put(new Bytes("package"), Nairud.Companion.from(this.package_name));
        // The single URI becomes a one-element list, for example "  x " gives ["x"], and a null
        // URI gives an empty list; user-messages below follows the same rule.
        m.put(new Bytes("uris"), Nairud.Companion.from(Arrays.asList(
                this.uri == null ? new Nairud[0] : new Nairud[]{
                        Nairud.Companion.from(this.uri)})));
        m.put(new Bytes("user-messages"), Nairud.Companion.from(Arrays.asList(
                this.user_message == null ? new Nairud[0] : new Nairud[]{
                        Nairud.Companion.from(this.user_message)})));
        // This class always sends a count of 0.
        m.put(new Bytes("count"),
                Nairud.Companion.from(0));

        if (this.signatures == null || this.signatures.isEmpty()) {
            // Don't add specify an empty list.
        } else {
            final List<Nairud> l = new ArrayList<>(this.signatures.size());
            for (Bytes e : this.signatures) {
                // Each signature is added as its raw bytes, in the set's iteration order.
                l.add(Nairud.Companion.from(e.getData()));
            }
            m.put(new Bytes("signatures"), Nairud.Companion.from(l));
        }

        return Nairud.Companion.from(m);
    }
}
