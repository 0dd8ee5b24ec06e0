package com.chat.base.media;

/** Which parts of a video message still need an upload before it is sent. */
public final class VideoUploadPlan {
    private VideoUploadPlan() {
    }

    /** The video itself, while it has no remote url. */
    public static boolean needsVideoUpload(String url) {
        return !hasText(url);
    }

    /** The cover, when there is a local one and no remote one yet. */
    public static boolean needsCoverUpload(String cover, String coverLocalPath) {
        return !hasText(cover) && hasText(coverLocalPath);
    }

    private static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
