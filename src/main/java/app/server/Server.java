/*
 * Builds requests and sends them through BlackHorse.Companion.send_request to the shared ADDRESS
 * and the fixed PORT, then reads the reply data and converts it with Response.try_from_nairud.
 * Each public call is one blocking request and reply, and any failure on the way is thrown to the
 * caller as a Throwable.
 */
package app.server;

import d.ass.Request;
import d.ass.Response;
import d.obnomex.BlackHorse;
import d.nairud.Bytes;
import d.nairud.Nairud;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

public final class Server {
    /**
     * Every request goes to this one port.
     */
    private static final int PORT = 40523;

    /**
     * The AtomicReference lets any thread change the target host; each request reads it once
     * through get() when it is sent.
     */
    public static final AtomicReference<InetAddress> ADDRESS;
    static {
        try {
            ADDRESS = new AtomicReference<>(InetAddress.getByName("203.0.113.10"));
        } catch (final Throwable e) {
            // A failed lookup is wrapped and rethrown, which makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    public static Response find_brand_from_signatures(
        final List<Nairud> signatures,
        final String package_name
    ) throws Throwable {
        final Map<Bytes, Nairud> x = new TreeMap<>();
        x.put(Bytes.from_str("signatures"), Nairud.from_array(signatures));
        // The package entry is only added when the name passes the check, so a null or malformed
        // name is dropped silently instead of failing the call.
        if (is_valid_dick_package_name(package_name)) {
            x.put(Bytes.from_str("package"), Nairud.from_str(package_name));
        }
        return Response.try_from_nairud(
            BlackHorse.Companion
                .send_request(
                    ADDRESS.get(),
                    PORT,
                    RequestExt
                        .FIND_BRAND_FROM_SIGNATURES
                        .form(Nairud.from_map(x))
                        .to_nairud()
                )
                .read_data()
        );
    }

    public static boolean is_valid_dick_package_name(final String x) {
        // The check ignores case and needs at least two dot-separated segments, each starting with
        // a letter or underscore: "com.example" passes, while "app", "1a.b" and null fail.
        return x != null && x.matches("(?i)^[a-z_][a-z0-9_]*(\\.[a-z_][a-z0-9_]*)+$");
    }

    public static Response add_request_for_verification(
        final RequestForVerification x
    ) throws Throwable {
        // A null package name is rejected before anything is sent, unlike in
        // find_brand_from_signatures.
        if (x.package_name == null) throw new RuntimeException("Package must not be null");
        return Response.try_from_nairud(
            BlackHorse.Companion
                .send_request(
                    ADDRESS.get(),
                    PORT,
                    RequestExt
                        .ADD_REQUEST_FOR_VERIFICATION
                        .form(Request.new_data(x.to_nairud()))
                        .to_nairud()
                )
                .read_data()
        );
    }

    public static Response add_request_for_correction(
        final RequestForCorrection x
    ) throws Throwable {
        if (x.package_name == null) throw new RuntimeException("Package must not be null");
        return Response.try_from_nairud(
            BlackHorse.Companion
                .send_request(
                    ADDRESS.get(),
                    PORT,
                    RequestExt
                        .ADD_REQUEST_FOR_CORRECTION
                        .form(Request.new_data(x.to_nairud()))
                        .to_nairud()
                )
                .read_data()
        );
    }

    public static Response get_statistics() throws Throwable {
        return Response.try_from_nairud(
            BlackHorse.Companion
                .send_request(
                    ADDRESS.get(),
                    PORT,
                    RequestExt
                        .GET_STATISTICS
                        .form(Request.new_data(null))
                        .to_nairud()
                )
                .read_data()
        );
    }

    /**
     * The private constructor blocks instantiation.
     */
    private Server() {}
}
