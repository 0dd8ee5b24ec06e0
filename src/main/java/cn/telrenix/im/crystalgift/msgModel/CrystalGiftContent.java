/*
 * Carries a gift message for the WuKongIM content model. It converts the gift to JSON and back,
 * and to a Parcel and back. encodeMsg nests the fields under "content" and writes each identifier,
 * type, remark and recipient under several key names. decodeMsg reads those names in a fixed order
 * of precedence and fills defaults when they are absent. The Parcel constructor and writeToParcel
 * must keep the same field order. The display and search text depend only on whether assetType is
 * a brick-compatible value.
 */
package cn.telrenix.im.crystalgift.msgModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvevan.wukongim.msgmodel.WKMessageContent;

import org.json.JSONException;
import org.json.JSONObject;

public class CrystalGiftContent extends WKMessageContent {

    /** BRICK is written by default; CRYSTAL is also treated as compatible. */
    public String assetType;
    public String describe;
    public int giftType;
    public long coverId;
    public String giftId;
    public String giftTypeName;
    public String myGiftStatusName;
    public String exclusiveUid;
    /** Defaults to 1 when the message carries no schema version. */
    public int schemaVersion;
    public String status;
    public String fallbackText;

    public CrystalGiftContent() {
        // Sets the message type code that this content kind carries in the base class.
        type = 9;
        // New outgoing content is brick-compatible from the start.
        assetType = "BRICK";
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("asset_type", assetType);
            jsonObject.put("describe", describe);
            jsonObject.put("gift_type", giftType);
            jsonObject.put("cover_id", coverId);
            jsonObject.put("gift_id", giftId);
            jsonObject.put("gift_type_name", giftTypeName);
            jsonObject.put("my_gift_status_name", myGiftStatusName);
            jsonObject.put("exclusive_uid", exclusiveUid);
            // Repeats the id, type, remark and recipient under the envelope, red_pack and
            // recipient names, so each of the fallback chains in decodeMsg finds a value.
            jsonObject.put("envelope_id", giftId);
            jsonObject.put("envelope_type", giftType);
            jsonObject.put("remark", describe);
            jsonObject.put("recipient_uid", exclusiveUid);
            jsonObject.put("red_pack_id", giftId);
            jsonObject.put("red_pack_type", giftType);
            jsonObject.put("schema_version", schemaVersion);
            jsonObject.put("status", status);
            jsonObject.put("fallback_text", fallbackText);
            // Nested under "content", where decodeMsg reads the fields back.
            return new JSONObject().put("content", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        // Without a "content" object the instance is returned unchanged, so its fields keep their
        // current values.
        jsonObject = jsonObject.optJSONObject("content");
        if (jsonObject == null) return this;
        // optString returns "" for a missing key, so content without asset_type decodes as not
        // brick-compatible and is labelled as a legacy packet.
        assetType = jsonObject.optString("asset_type");
        // Each fallback applies only when the earlier key is absent, so remark takes precedence
        // over describe.
        describe = jsonObject.optString("remark", jsonObject.optString("describe"));
        // Precedence is envelope_type, then gift_type, then red_pack_type, then 0.
        giftType = jsonObject.optInt("envelope_type", jsonObject.optInt("gift_type", jsonObject.optInt("red_pack_type")));
        coverId = jsonObject.optLong("cover_id");
        // Precedence is envelope_id, then gift_id, then red_pack_id.
        giftId = jsonObject.optString("envelope_id",
                jsonObject.optString("gift_id", jsonObject.optString("red_pack_id")));
        // When neither name key is present, the default label is used.
        giftTypeName = jsonObject.optString("gift_type_name", jsonObject.optString("red_pack_type_name", "金豆"));
        myGiftStatusName = jsonObject.optString("my_gift_status_name");
        exclusiveUid = jsonObject.optString("recipient_uid", jsonObject.optString("exclusive_uid"));
        // Messages with no schema_version are treated as version 1.
        schemaVersion = jsonObject.optInt("schema_version", 1);
        status = jsonObject.optString("status");
        // When the message carries no fallback text, a default upgrade prompt is used.
        fallbackText = jsonObject.optString("fallback_text", "收到一份金豆，请升级到最新版本查看");
        return this;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, after the base class's own
     * fields; reordering either side corrupts every field that follows.
     */
    protected CrystalGiftContent(Parcel in) {
        super(in);
        assetType = in.readString();
        describe = in.readString();
        giftType = in.readInt();
        coverId = in.readLong();
        giftId = in.readString();
        giftTypeName = in.readString();
        myGiftStatusName = in.readString();
        exclusiveUid = in.readString();
        schemaVersion = in.readInt();
        status = in.readString();
        fallbackText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(assetType);
        dest.writeString(describe);
        dest.writeInt(giftType);
        dest.writeLong(coverId);
        dest.writeString(giftId);
        dest.writeString(giftTypeName);
        dest.writeString(myGiftStatusName);
        dest.writeString(exclusiveUid);
        dest.writeInt(schemaVersion);
        dest.writeString(status);
        dest.writeString(fallbackText);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this creator to rebuild the content from a Parcel through the protected
     * constructor.
     */
    public static final Parcelable.Creator<CrystalGiftContent> CREATOR = new Parcelable.Creator<CrystalGiftContent>() {
        @Override
        public CrystalGiftContent createFromParcel(Parcel in) {
            return new CrystalGiftContent(in);
        }

        @Override
        public CrystalGiftContent[] newArray(int size) {
            return new CrystalGiftContent[size];
        }
    };

    @Override
    public String getDisplayContent() {
        // Returns the same label as getSearchableWord, so list previews and search match on the
        // same text.
        return isBrickCompatible() ? "[金豆]" : "[旧版红包]";
    }

    @Override
    public String getSearchableWord() {
        return isBrickCompatible() ? "[金豆]" : "[旧版红包]";
    }

    public boolean isBrickCompatible() {
        // The match ignores case, and null or empty assetType gives false.
        return "BRICK".equalsIgnoreCase(assetType) || "CRYSTAL".equalsIgnoreCase(assetType);
    }
}
