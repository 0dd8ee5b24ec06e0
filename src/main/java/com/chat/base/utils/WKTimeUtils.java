/*
 * Turns the varied time values a server may send into text in a caller's pattern. It accepts bare
 * epoch numbers and a fixed list of date layouts. Text that fits neither comes back unchanged.
 * Fresh SimpleDateFormat objects are made on each call, so the shared instance keeps no formatter
 * state between threads.
 */
package com.chat.base.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WKTimeUtils {
    /**
     * Order matters: SimpleDateFormat.parse may stop before the end of the text, so the shorter
     * "yyyy-MM-dd HH:mm" and "yyyy-MM-dd" come last, or they would take longer values and drop
     * their time.
     */
    private static final String[] INPUT_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private WKTimeUtils() {
    }

    private static class Holder {
        private static final WKTimeUtils INSTANCE = new WKTimeUtils();
    }

    public static WKTimeUtils getInstance() {
        return Holder.INSTANCE;
    }

    public long getCurrentMills() {
        return System.currentTimeMillis();
    }

    /**
     * Formats a server time: epoch seconds or milliseconds, or a date text in one of the usual
     * forms ('Z' meaning UTC). Text that is none of these comes back unchanged.
     */
    public String getTimeWithFormat(String time, String pattern) {
        if (TextUtils.isEmpty(time)) return "";
        String value = time.trim();
        Date date = null;
        if (value.matches("\\d+")) {
            long number = Long.parseLong(value);
            // Up to ten digits are read as seconds and multiplied by 1000. Longer numbers, such as
            // 13-digit values, are read as milliseconds.
            date = new Date(value.length() <= 10 ? number * 1000 : number);
        } else {
            for (String input : INPUT_PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(input, Locale.US);
                // A quoted 'Z' is only literal text to the parser, so UTC has to be set by hand.
                // The other layouts use the default zone unless they carry an offset.
                if (input.endsWith("'Z'")) format.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    date = format.parse(value);
                    break;
                } catch (ParseException ignored) {
                }
            }
        }
        // Output is in the device locale and time zone. On failure the original untrimmed input is
        // returned.
        return date == null ? time : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
