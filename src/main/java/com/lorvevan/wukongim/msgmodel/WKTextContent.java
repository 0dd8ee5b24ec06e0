/*
 * Holds a text message's body and moves it through the JSON "content" key and a Parcel, with
 * content type 1 set by the no-argument constructor.
 */
package com.lorvevan.wukongim.msgmodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class WKTextContent extends WKMessageContent {
    public String content;

    public WKTextContent() {
        type = 1;
    }

    public WKTextContent(String content) {
        // Chaining to the no-argument constructor is what sets type to 1; without it a text built
        // this way would keep type 0.
        this();
        this.content = content;
    }

    protected WKTextContent(Parcel in) {
        super(in);
        content = in.readString();
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        // A missing "content" key decodes to an empty string rather than null.
        content = jsonObject.optString("content");
        return this;
    }

    @Override
    public String getDisplayContent() {
        return content == null ? "" : content;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields are written first and content last, the same order the Parcel constructor
        // reads them; swapping the order would misread every field.
        super.writeToParcel(dest, flags);
        dest.writeString(content);
    }

    public static final Parcelable.Creator<WKTextContent> CREATOR = new Parcelable.Creator<WKTextContent>() {
        @Override
        public WKTextContent createFromParcel(Parcel in) {
            return new WKTextContent(in);
        }

        @Override
        public WKTextContent[] newArray(int size) {
            return new WKTextContent[size];
        }
    };
}
