/*
 * Gives each server operation its wire name, and form wraps a Nairud payload into a Request
 * carrying that name, so a caller picks an operation and builds its request in one step.
 */
package app.server;

import d.ass.Request;
import d.nairud.Nairud;

public enum RequestExt {
    FIND_BRAND_FROM_SIGNATURES("find-brand-from-signatures"),
    ADD_REQUEST_FOR_VERIFICATION("add-request-for-verification"),
    ADD_REQUEST_FOR_CORRECTION("add-request-for-correction"),
    GET_STATISTICS("get-statistics"),
    LOG_SIGNED_APP("log-signed-app"),
    LOG_INSTALLED_APPS("log-installed-apps");

    private final String raw;

    RequestExt(String raw) {
        this.raw = raw;
    }

    public Request form(Nairud data) {
        return new Request(this.raw, data);
    }
}
