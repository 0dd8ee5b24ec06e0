/*
 * A source that is missing, unreadable or empty fails first. Next, a successful compression output
 * wins if it is a different readable file that passes SocialMediaPolicy.validOutput. Otherwise the
 * source is used only if its duration passes validDuration and its size is within
 * MAX_VIDEO_UPLOAD_BYTES. A failed Result has an empty path and a message; a good one has an empty
 * error.
 */
package com.chat.uikit.moment;

import com.chat.uikit.social.SocialMediaPolicy;

import java.io.File;

/// 在压缩输出与原视频之间选出可上传的文件，不可用时返回提示文字。
final class MomentVideoUpload {
    private MomentVideoUpload() {
    }

    static Result prepare(
            String sourcePath,
            String compressedPath,
            boolean succeeded,
            DurationReader durations
    ) {
        // A null path becomes an empty-path File, which fails the isFile check instead of
        // throwing.
        final var source = new File(sourcePath == null ? "" : sourcePath);
        if (!(source.isFile() && source.canRead() && source.length() > 0L)) {
            return new Result(
                "",
                false,
                "视频文件无法读取，草稿已保留，请重新选择"
            );
        }
        final var compressed = new File(
            compressedPath == null ? "" : compressedPath
        );
        // The output must be a different file from the source, so a compressor writing over its
        // input is not counted as compression.
        if (
            succeeded &&
            !source.equals(compressed) &&
            compressed.isFile() &&
            compressed.canRead() &&
            SocialMediaPolicy.validOutput(
                durations.read(compressed.getPath()),
                compressed.length(),
                source.length(),
                true,
                true
            )
        ) {
            return new Result(compressed.getPath(), true, "");
        }
        // This is reached when compression failed or its output was rejected, and only the
        // source's duration is read here.
        if (!SocialMediaPolicy.validDuration(
            durations.read(source.getPath())
        )) {
            return new Result(
                "",
                false,
                "视频无法读取或超过 60 秒，草稿已保留，请重新选择"
            );
        }
        if (source.length() > SocialMediaPolicy.MAX_VIDEO_UPLOAD_BYTES) {
            return new Result(
                "",
                false,
                "视频处理后仍超过 100MB，草稿已保留，请降低清晰度后重新选择"
            );
        }
        // compressed is false, marking the original file as the one to upload.
        return new Result(source.getPath(), false, "");
    }

    /**
     * Returns a duration for a path; the value is judged only by SocialMediaPolicy.
     */
    interface DurationReader {
        long read(String path);
    }

    static final class Result {
        final String path;
        final boolean compressed;
        final String error;

        Result(String path, boolean compressed, String error) {
            this.path = path;
            this.compressed = compressed;
            this.error = error;
        }
    }
}
