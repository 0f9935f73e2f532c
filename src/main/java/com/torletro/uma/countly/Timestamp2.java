/*
 * Captures the current time, and the default time zone's offset at that instant, once at
 * construction. It formats them as Unix seconds and as a signed hours-and-minutes offset.
 */
package com.torletro.uma.countly;

import java.util.Locale;
import java.util.TimeZone;

final class Timestamp2 {
    final long timeMillis = System.currentTimeMillis();
    final long timezoneOffset = TimeZone.getDefault().getOffset(timeMillis);

    int getUnixTime() {
        return (int)(timeMillis / 1000);
    }

    String getTimezoneOffsetString() {
        return formatOffset(timezoneOffset);
    }

    /**
     * Example: 19800000 ms is 330 minutes, which gives 5 hours and 30 minutes and so "+0530". An
     * offset of -18000000 gives "-0500", and zero gives "+0000".
     */
    static String formatOffset(long tzOffsetMillis) {
        final char sign = tzOffsetMillis >= 0 ? '+' : '-';
        final int tzOffsetDuration = (int) (Math.abs(tzOffsetMillis) / 1000 / 60);
        final int offsetHours = tzOffsetDuration / 60;
        final int offsetMins = tzOffsetDuration % 60;
        return String.format(Locale.US, "%c%02d%02d", sign, offsetHours, offsetMins);
    }
}
