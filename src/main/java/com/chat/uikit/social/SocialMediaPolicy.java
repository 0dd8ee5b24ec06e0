/*
 * Static rules for social posts: when a post may be published, which create failures are final,
 * limits on video length, size and selection, when media has expired, and display helpers.
 * validOutput builds on validDuration and MAX_VIDEO_UPLOAD_BYTES, and the upload and card classes
 * call these same checks.
 */
package com.chat.uikit.social;

import java.util.Locale;

public final class SocialMediaPolicy {
    /**
     * 100 MiB, which is 104,857,600 bytes.
     */
    public static final long MAX_VIDEO_UPLOAD_BYTES = 100L * 1024L * 1024L;

    private SocialMediaPolicy() {}

    public static boolean canPublish(boolean hasText, boolean hasMedia,
                                     boolean preparing, boolean inspectingPlayback) {
        return (hasText || hasMedia) && !preparing && !inspectingPlayback;
    }

    /** Create-request failures are definitive for 4xx statuses other than 408, 409 and 429. */
    public static boolean definitiveCreateFailure(int statusCode) {
        // For example, 404 gives true, while 429 and any 5xx give false.
        return statusCode >= 400 && statusCode < 500
                && statusCode != 408 && statusCode != 409 && statusCode != 429;
    }

    public static boolean validDuration(long durationMs) {
        // Only the range from 1 ms to 60,000 ms inclusive is valid, so 0 and 60,001 are both
        // rejected.
        return durationMs > 0 && durationMs <= 60_000;
    }

    public static boolean validSelection(int imageCount, int videoCount) {
        // Allows up to nine images with no video, or exactly one video alone; zero of both passes,
        // and (1 image, 1 video) fails.
        return imageCount >= 0 && videoCount >= 0 &&
                ((videoCount == 0 && imageCount <= 9) || (videoCount == 1 && imageCount == 0));
    }

    /** A compressed output must be a smaller file at a new path; otherwise it must be the source file itself. */
    public static boolean validOutput(long durationMs, long outputBytes, long sourceBytes,
                                      boolean compressedSelected, boolean differentPath) {
        if (!validDuration(durationMs) || outputBytes <= 0 ||
                outputBytes > MAX_VIDEO_UPLOAD_BYTES || sourceBytes <= 0) return false;
        // Example: compressed, new path, 8 MB from 20 MB gives true; uncompressed with the same
        // path and equal sizes also gives true.
        return compressedSelected ? differentPath && outputBytes < sourceBytes
                : !differentPath && outputBytes == sourceBytes;
    }

    public static boolean expired(String mediaStatus, long expireAt, long nowSeconds) {
        // A status of "expired" wins outright; otherwise a non-positive expireAt means no time
        // limit.
        return "expired".equals(mediaStatus) || expireAt > 0 && nowSeconds >= expireAt;
    }

    public static String videoPath(String playerUrl, String sourceUrl) {
        if (playerUrl != null && !playerUrl.trim().isEmpty()) return playerUrl;
        return sourceUrl == null ? "" : sourceUrl;
    }

    public static String durationLabel(long durationMs) {
        // Rounds up to whole seconds with a floor of one, so 61,001 ms gives 62 s and "1:02", and
        // 0 ms gives "0:01".
        long seconds = Math.max(1, (durationMs + 999) / 1000);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
