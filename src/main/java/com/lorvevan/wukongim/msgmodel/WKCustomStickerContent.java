/*
 * Carries a collected sticker's address, category and pixel size. The same four fields are written
 * both as the JSON payload and into a Parcel. encodeMsg and decodeMsg must use the same keys, and
 * the Parcel constructor must read in the order writeToParcel writes.
 */
package com.lorvevan.wukongim.msgmodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** Type 13: a sticker from the user's own collection, shown from its url. */
public class WKCustomStickerContent extends WKMessageContent {
    public String url;
    public String category;
    public int width;
    public int height;

    public WKCustomStickerContent() {
        type = 13;
    }

    /**
     * Read order matches writeToParcel: superclass fields first, then url, category, width and
     * height; changing one side without the other misaligns every field.
     */
    protected WKCustomStickerContent(Parcel in) {
        super(in);
        url = in.readString();
        category = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("url", url);
            jsonObject.put("category", category);
            jsonObject.put("width", width);
            jsonObject.put("height", height);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        // Missing keys decode as an empty string or 0, not null; returning this allows chaining
        // after construction.
        url = jsonObject.optString("url");
        category = jsonObject.optString("category");
        width = jsonObject.optInt("width");
        height = jsonObject.optInt("height");
        return this;
    }

    @Override
    public String getDisplayContent() {
        // The list preview shows a fixed label whatever the sticker is.
        return "[表情]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(url);
        dest.writeString(category);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    /**
     * Android rebuilds parcelled instances through this creator, which delegates to the protected
     * constructor.
     */
    public static final Parcelable.Creator<WKCustomStickerContent> CREATOR = new Parcelable.Creator<WKCustomStickerContent>() {
        @Override
        public WKCustomStickerContent createFromParcel(Parcel in) {
            return new WKCustomStickerContent(in);
        }

        @Override
        public WKCustomStickerContent[] newArray(int size) {
            return new WKCustomStickerContent[size];
        }
    };
}
