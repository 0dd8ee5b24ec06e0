package com.chat.base.endpoint.entity;

/** Handed to "videoCompress": the video to shrink and whom to tell the result. */
public class VideoCompressMenu {
    public String sourcePath;
    public ICompressResult callback;

    public VideoCompressMenu(String sourcePath, ICompressResult callback) {
        this.sourcePath = sourcePath;
        this.callback = callback;
    }

    public interface ICompressResult {
        /** path is the file to use; compressed tells whether it is a new, smaller file. */
        void onResult(String path, boolean compressed);
    }
}
