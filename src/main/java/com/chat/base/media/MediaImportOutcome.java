/*
 * Classifies a local file for import by returning the first check that fails, in this order: blank
 * path, not a regular file, unreadable, then zero or negative size. The three-argument overload
 * skips the regular-file check.
 */
package com.chat.base.media;

public enum MediaImportOutcome {
    OK,
    EMPTY_PATH,
    NOT_FILE,
    UNREADABLE,
    ZERO_BYTES;

    public static MediaImportOutcome validate(String localPath, boolean readable, long bytes) {
        if (localPath == null || localPath.trim().isEmpty()) return EMPTY_PATH;
        if (!readable) return UNREADABLE;
        if (bytes <= 0) return ZERO_BYTES;
        return OK;
    }

    public static MediaImportOutcome validate(String localPath, boolean fileRegular,
                                              boolean readable, long bytes) {
        if (localPath == null || localPath.trim().isEmpty()) return EMPTY_PATH;
        if (!fileRegular) return NOT_FILE;
        return validate(localPath, readable, bytes);
    }
}
