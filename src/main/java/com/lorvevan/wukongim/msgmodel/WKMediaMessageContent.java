package com.lorvevan.wukongim.msgmodel;

import android.os.Parcel;

/**
 * A content with a file: before the send MsgManager hands it to the upload hook, which fills url
 * from localPath.
 */
public class WKMediaMessageContent extends WKMessageContent {
    public String localPath;
    public String url;
    /** Ties the upload and IM stages of one send together in the media trace. */
    public String mediaTraceId;

    public WKMediaMessageContent() {
    }

    protected WKMediaMessageContent(Parcel in) {
        super(in);
        localPath = in.readString();
        url = in.readString();
        mediaTraceId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(localPath);
        dest.writeString(url);
        dest.writeString(mediaTraceId);
    }
}
