/*
 * Carries an image message's remote url and local file path through the JSON body and a Parcel.
 * The no-argument constructor fixes the content type at 2, encodeMsg and decodeMsg use the same
 * two keys, and the Parcel constructor leaves reading both fields to the media base class.
 */
package com.lorvevan.wukongim.msgmodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** Type 2: an image file (url/localPath). */
public class WKImageContent extends WKMediaMessageContent {

    public WKImageContent() {
        type = 2;
    }

    protected WKImageContent(Parcel in) {
        super(in);
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("url", url);
            jsonObject.put("localPath", localPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        // optString gives an empty string, not null, for a missing key, so a decoded image has
        // non-null url and localPath.
        url = jsonObject.optString("url");
        localPath = jsonObject.optString("localPath");
        return this;
    }

    @Override
    public String getDisplayContent() {
        return "[图片]";
    }

    public static final Parcelable.Creator<WKImageContent> CREATOR = new Parcelable.Creator<WKImageContent>() {
        @Override
        public WKImageContent createFromParcel(Parcel in) {
            return new WKImageContent(in);
        }

        @Override
        public WKImageContent[] newArray(int size) {
            return new WKImageContent[size];
        }
    };
}
