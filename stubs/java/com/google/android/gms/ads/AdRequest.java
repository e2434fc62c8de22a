// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads); the real SDK is not served here.
// Written from this project's callers, with only the members they call.
package com.google.android.gms.ads;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AdRequest {

    private AdRequest() {
    }

    /**
     * A device is a test device when the upper-case hex MD5 of its ANDROID_ID is among the test
     * device ids of MobileAds' request configuration.
     */
    public boolean isTestDevice(final Context context) {
        final String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android_id == null) return false;
        try {
            final byte[] md5 = MessageDigest.getInstance("MD5").digest(android_id.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder(32);
            for (final byte b : md5) hex.append(String.format("%02X", b & 0xff));
            return MobileAds.getRequestConfiguration().getTestDeviceIds().contains(hex.toString());
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
