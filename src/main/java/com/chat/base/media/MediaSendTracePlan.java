/*
 * Media is pending when the main file has a local path but no remote URL, or when a video has a
 * local cover path whatever its remote URL. Whitespace-only values count as empty.
 */
package com.chat.base.media;

/** Checks whether a message still has local media to upload. */
public final class MediaSendTracePlan {
    private MediaSendTracePlan() {}

    public static boolean hasPendingAttachment(String remoteUrl, String localPath,
                                               boolean video, String coverLocalPath) {
        boolean mainFile = !hasText(remoteUrl) && hasText(localPath);
        boolean pendingVideoCover = video && hasText(coverLocalPath);
        return mainFile || pendingVideoCover;
    }

    private static boolean hasText(String value) { return value != null && !value.trim().isEmpty(); }
}
