// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads); the real SDK is not served here.
// Written from this project's callers, with only the members they call.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private static volatile RequestConfiguration request_configuration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    /** Nothing to start: the stand-in serves its ads from this process. */
    public static void initialize(final Context context) {
    }

    public static void setRequestConfiguration(final RequestConfiguration configuration) {
        request_configuration = configuration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return request_configuration;
    }
}
