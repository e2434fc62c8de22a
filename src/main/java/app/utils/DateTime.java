/*
 * Thin wrappers over Android's DateUtils.formatSameDayTime that choose the date and time styles
 * and, when no reference time is given, use the current clock.
 */
package app.utils;

import android.text.format.DateUtils;

import java.text.DateFormat;

public final class DateTime {
    private DateTime() {
    }

    /**
     * Shows only the time when time falls on the same day as now, otherwise only the date. With
     * full_date true both styles are FULL; otherwise the date is MEDIUM and the time SHORT.
     */
    public static CharSequence formatSameDayTime(final long time, final long now, final boolean full_date) {
        return DateUtils.formatSameDayTime(
                time, now,
                full_date ? DateFormat.FULL : DateFormat.MEDIUM,
                full_date ? DateFormat.FULL : DateFormat.SHORT
        );
    }

    public static CharSequence formatSameDayTimeFull(final long time, final long now) {
        return formatSameDayTime(time, now, true);
    }

    public static CharSequence formatSameDayTime(final long time, final long now) {
        return formatSameDayTime(time, now, false);
    }

    /**
     * Both arguments are epoch milliseconds, matching System.currentTimeMillis().
     */
    public static CharSequence formatSameDayTimeFull(final long time) {
        return formatSameDayTimeFull(time, System.currentTimeMillis());
    }

    public static CharSequence formatSameDayTime(final long time) {
        return formatSameDayTime(time, System.currentTimeMillis());
    }
}
