/*
 * Turns a byte count into a short label such as "1.46MB" for the file detail screen. Each step
 * above 900 divides by 1024 and moves one unit up, from B to PB, so the number stays at or below
 * 900 in its unit unless it passes PB. The number of decimals then depends on the size of that
 * number.
 */
package cn.telrenix.im.file;

import android.content.Context;

import java.util.Locale;

public class FileSizeFormatter {
    /**
     * Locale.US makes the decimal separator a dot whatever the device language.
     */
    public static String formatFileSize(Context context, long size) {
        return formatFileSize(context, size, false, Locale.US);
    }

    public static String formatFileSize(Context context, long size, Locale locale) {
        return formatFileSize(context, size, false, locale);
    }

    /**
     * For 1,536,000 bytes: above 900, so 1500 KB; above 900 again, so about 1.4648 MB; that is
     * under 10, so the result is "1.46MB". A null context gives "", and shorter drops decimals for
     * values from 1 to under 100.
     */
    private static String formatFileSize(Context context, long size, boolean shorter, Locale locale) {
        if (context == null) {
            return "";
        }
        float fsize = size;
        String suffix = "B";
        if (fsize > 900) {
            suffix = "KB";
            fsize /= 1024;
        }
        if (fsize > 900) {
            suffix = "MB";
            fsize /= 1024;
        }
        if (fsize > 900) {
            suffix = "GB";
            fsize /= 1024;
        }
        if (fsize > 900) {
            suffix = "TB";
            fsize /= 1024;
        }
        if (fsize > 900) {
            suffix = "PB";
            fsize /= 1024;
        }
        String value;
        // Zero bytes gives "0.00B", and 901 to 1023 of one unit shows as a fraction of the next,
        // e.g. 1000 bytes reads as "0.98KB".
        if (fsize < 1) {
            value = String.format(locale, "%.2f", fsize);
        } else if (fsize < 10) {
            if (shorter) {
                value = String.format(locale, "%.1f", fsize);
            } else {
                value = String.format(locale, "%.2f", fsize);
            }
        } else if (fsize < 100) {
            if (shorter) {
                value = String.format(locale, "%.0f", fsize);
            } else {
                value = String.format(locale, "%.2f", fsize);
            }
        } else {
            value = String.format(locale, "%.0f", fsize);
        }
        // The number and unit are joined with no space.
        return String.format("%s%s", value, suffix);
    }
}
