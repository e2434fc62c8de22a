/*
 * A second set of one-line setters, each writing one field into a PlaybackMetrics or
 * TrackChangeEvent builder it is given and returning nothing. The builders must already exist, for
 * example from the MetricsBuilderFactory methods. A last wrapper asks PackageManager for checksums
 * of an installed package.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.TrackChangeEvent;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;

public abstract class MetricsBuilderHelper
{
    public static void applyStreamType(PlaybackMetrics.Builder builder, int format) {
        builder.setStreamType(format);
    }

    public static void applyMediaDurationMillis(PlaybackMetrics.Builder builder, long value) {
        builder.setMediaDurationMillis(value);
    }

    public static void applyPlaybackType(PlaybackMetrics.Builder builder, int value) {
        builder.setPlaybackType(value);
    }

    public static void applyDrmType(PlaybackMetrics.Builder builder, int value) {
        builder.setDrmType(value);
    }

    public static void applyTrackChangeReason(TrackChangeEvent.Builder builder, int value) {
        builder.setTrackChangeReason(value);
    }

    public static void applyContainerMimeType(TrackChangeEvent.Builder builder, String value) {
        builder.setContainerMimeType(value);
    }

    public static void applySampleMimeType(TrackChangeEvent.Builder builder, String value) {
        builder.setSampleMimeType(value);
    }

    public static void applyCodecName(TrackChangeEvent.Builder builder, String name) {
        builder.setCodecName(name);
    }

    public static void applyBitrate(TrackChangeEvent.Builder builder, int value) {
        builder.setBitrate(value);
    }

    public static void applyWidth(TrackChangeEvent.Builder builder, int value) {
        builder.setWidth(value);
    }

    public static void applyHeight(TrackChangeEvent.Builder builder, int value) {
        builder.setHeight(value);
    }

    public static void applyChannelCount(TrackChangeEvent.Builder builder, int value) {
        builder.setChannelCount(value);
    }

    /**
     * Passes false for includeSplits, so split APKs are left out, and the literal 8 as the
     * requested checksum types. The list goes in as the platform's certificate-list argument.
     * Results arrive later through listener, not as a return value. NameNotFoundException for an
     * unknown package and CertificateEncodingException propagate to the caller.
     */
    public static void requestChecksums( PackageManager packageManager, String packageName, ArrayList signatureDigests, PackageManager.OnChecksumsReadyListener listener ) throws PackageManager.NameNotFoundException, CertificateEncodingException
    {
        packageManager.requestChecksums( packageName, false, 8, signatureDigests, listener );
    }
}
