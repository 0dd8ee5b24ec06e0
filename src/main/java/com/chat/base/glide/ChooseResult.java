package com.chat.base.glide;

/** One picked item: its local copy, whether it is an image or a video, and its media trace. */
public class ChooseResult {
    public String path;
    public ChooseResultModel model = ChooseResultModel.image;
    public String mediaTraceId;
}
