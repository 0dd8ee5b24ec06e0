/*
 * Carries a video message's file url and local path plus its cover image's url and local path,
 * moving all four through JSON and a Parcel. Type 5 is fixed in the no-argument constructor. The
 * Parcel constructor and writeToParcel let the media base handle url, localPath and mediaTraceId
 * first, then add cover and coverLocalPath in that same order.
 */
package com.lorvevan.wukongim.msgmodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** Type 5: a video file (url/localPath) with its cover image (cover/coverLocalPath). */
public class WKVideoContent extends WKMediaMessageContent {
    public String cover;
    public String coverLocalPath;

    public WKVideoContent() {
        type = 5;
    }

    protected WKVideoContent(Parcel in) {
        // super(in) has to run first so the base's three strings are consumed before cover and
        // coverLocalPath, matching writeToParcel.
        super(in);
        cover = in.readString();
        coverLocalPath = in.readString();
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("url", url);
            jsonObject.put("cover", cover);
            jsonObject.put("localPath", localPath);
            jsonObject.put("coverLocalPath", coverLocalPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        // Each missing key decodes to an empty string; mediaTraceId is not part of the JSON, so
        // only a Parcel round trip carries it.
        url = jsonObject.optString("url");
        cover = jsonObject.optString("cover");
        localPath = jsonObject.optString("localPath");
        coverLocalPath = jsonObject.optString("coverLocalPath");
        return this;
    }

    @Override
    public String getDisplayContent() {
        return "[视频]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(cover);
        dest.writeString(coverLocalPath);
    }

    public static final Parcelable.Creator<WKVideoContent> CREATOR = new Parcelable.Creator<WKVideoContent>() {
        @Override
        public WKVideoContent createFromParcel(Parcel in) {
            return new WKVideoContent(in);
        }

        @Override
        public WKVideoContent[] newArray(int size) {
            return new WKVideoContent[size];
        }
    };
}
