/*
 * Marks a package request as a correction request; it adds nothing to the trimming and encoding it
 * inherits.
 */
package app.server;

import d.nairud.Bytes;

import java.util.Set;

public final class RequestForCorrection extends RequestOfPackage {
    public RequestForCorrection(String package_name,
                                String uri,
                                String user_message,
                                Set<Bytes> signatures) {
        super(package_name, uri, user_message, signatures);
    }
}
