/*
 * Formats a count of seconds as a clock-style duration.
 */
package com.lorvevan.wukongim.utils;

import java.util.Locale;

public final class DateUtils {
    private DateUtils() {
    }

    /** 65 gives "01:05"; from an hour on the hours lead: 3725 gives "1:02:05". */
    public static String formatDuration(long seconds) {
        // Negative input is clamped to zero, giving "00:00".
        if (seconds < 0) seconds = 0;
        long hours = seconds / 3600;
        // Minutes come from the remainder after whole hours, so 3725 gives 2, not 62.
        long minutes = seconds % 3600 / 60;
        long rest = seconds % 60;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, rest);
        return String.format(Locale.US, "%02d:%02d", minutes, rest);
    }
}
