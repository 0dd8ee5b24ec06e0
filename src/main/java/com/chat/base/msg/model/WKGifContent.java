/*
 * A media message content of type 3 that keeps a GIF's address and pixel size, and converts them
 * to and from a flat JSON object with the keys url, width and height.
 */
package com.chat.base.msg.model;

import com.lorvevan.wukongim.msgmodel.WKMediaMessageContent;

import org.json.JSONException;
import org.json.JSONObject;

/** A GIF message (type 3): {"url", "width", "height"}. */
public class WKGifContent extends WKMediaMessageContent {
    public int width;
    public int height;

    public WKGifContent() {
        // Set in the constructor, so every new instance carries type 3 before it is encoded or
        // decoded.
        type = 3;
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            json.put("width", width);
            json.put("height", height);
        } catch (JSONException e) {
            // On a JSONException the partly filled object is still returned.
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public WKGifContent decodeMsg(JSONObject json) {
        // Missing keys fall back to JSON's defaults: an empty string for url and 0 for width and
        // height.
        url = json.optString("url");
        width = json.optInt("width");
        height = json.optInt("height");
        return this;
    }

    @Override
    public String getDisplayContent() {
        return "[GIF]";
    }
}
