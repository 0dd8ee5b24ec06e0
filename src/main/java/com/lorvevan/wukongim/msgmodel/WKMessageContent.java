package com.lorvevan.wukongim.msgmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvevan.wukongim.entity.WKMentionInfo;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Base of every message content. A subclass sets type in its no-argument constructor (which
 * MsgManager uses to create it) and overrides encodeMsg/decodeMsg; MsgManager adds "type" and
 * "mention" to what encodeMsg returns and reads them back itself.
 */
public class WKMessageContent implements Parcelable {
    public int type;
    public int mentionAll;
    public WKMentionInfo mentionInfo;

    public WKMessageContent() {
    }

    protected WKMessageContent(Parcel in) {
        type = in.readInt();
        mentionAll = in.readInt();
        ArrayList<String> uids = in.createStringArrayList();
        if (uids != null) {
            mentionInfo = new WKMentionInfo();
            mentionInfo.uids = uids;
        }
    }

    public JSONObject encodeMsg() {
        return new JSONObject();
    }

    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        return this;
    }

    public String getDisplayContent() {
        return "";
    }

    public String getSearchableWord() {
        return getDisplayContent();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(mentionAll);
        dest.writeStringList(mentionInfo == null ? null : mentionInfo.uids);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
