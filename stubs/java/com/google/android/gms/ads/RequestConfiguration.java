// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads); the real SDK is not served here.
// Written from this project's callers, with only the members they call.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RequestConfiguration {

    private final List<String> test_device_ids;

    private RequestConfiguration(final List<String> test_device_ids) {
        this.test_device_ids = test_device_ids;
    }

    public List<String> getTestDeviceIds() {
        return test_device_ids;
    }

    public static final class Builder {
        private List<String> test_device_ids = Collections.emptyList();

        public Builder setTestDeviceIds(final List<String> ids) {
            test_device_ids = ids == null ? Collections.<String>emptyList() : new ArrayList<>(ids);
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(Collections.unmodifiableList(test_device_ids));
        }
    }
}
