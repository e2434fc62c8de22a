/*
 * Static factories for the Android ad-services measurement builders: deletion requests, web source
 * and trigger parameters, and web source and trigger registration requests. Each returns a new
 * builder seeded with the given arguments, and the caller finishes and builds it. The registration
 * builders take a list of parameter objects plus a URI, so the objects from webSourceParams or
 * webTriggerParams have to be built before those builders are created.
 */
package unnamed;

import android.adservices.measurement.DeletionRequest;
import android.adservices.measurement.WebSourceParams;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.adservices.measurement.WebTriggerParams;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.net.Uri;

import java.util.List;

public abstract class MeasurementBuilders {

    public static void reset() {

    }
    public static void cleanup() {

    }
    public static void flush() {

    }

    public static void init() {

    }

    public static DeletionRequest.Builder deletionRequest() {
        return new DeletionRequest.Builder();
    }

    public static WebSourceParams.Builder webSourceParams(Uri uri) {
        return new WebSourceParams.Builder(uri);
    }

    public static WebSourceRegistrationRequest.Builder webSourceRegistrationRequest(List<WebSourceParams> params, Uri uri) {
        return new WebSourceRegistrationRequest.Builder(params, uri);
    }

    public static WebTriggerParams.Builder webTriggerParams(Uri uri) {
        return new WebTriggerParams.Builder(uri);
    }

    public static WebTriggerRegistrationRequest.Builder webTriggerRegistrationRequest(List<WebTriggerParams> params, Uri uri) {
        return new WebTriggerRegistrationRequest.Builder(params, uri);
    }
}
