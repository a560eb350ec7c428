/*
 * Formats a call's length in seconds as a clock reading: minutes and seconds under an hour
 * ("0:45", "1:15"), hours, minutes and seconds from an hour on ("1:02:05").
 */
package com.renvobex.zesondialer.utils;

import java.util.Locale;

public final class CallDurationFormatter {

    private CallDurationFormatter() {
    }

    /** @return {@code seconds} as m:ss, or h:mm:ss from one hour; negative values count as 0. */
    public static String format(long seconds) {
        long total = Math.max(0, seconds);
        long hours = total / 3600;
        long minutes = (total % 3600) / 60;
        long secs = total % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
