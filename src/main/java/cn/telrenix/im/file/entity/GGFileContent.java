/*
 * Carries a chat file message's name and size on top of the media content base. encodeMsg and
 * decodeMsg map these fields and the base's localPath and url to JSON keys of the same names. The
 * Parcel constructor and writeToParcel move only name and size, after the base class's own fields.
 */
package cn.telrenix.im.file.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvevan.wukongim.msgmodel.WKMediaMessageContent;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Type 8: a file sent in chat. fileSize is the byte count as text; the upload hook fills url from
 * localPath before the message goes out.
 */
public class GGFileContent extends WKMediaMessageContent {
    public String fileName;
    public String fileSize;

    public GGFileContent() {
        // Each instance made with this constructor reports message type 8.
        type = 8;
    }

    protected GGFileContent(Parcel in) {
        super(in);
        // Reads must match writeToParcel's order: base fields, then fileName, then fileSize.
        fileName = in.readString();
        fileSize = in.readString();
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fileName", fileName);
            jsonObject.put("fileSize", fileSize);
            jsonObject.put("localPath", localPath);
            jsonObject.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        // optString gives an empty string for a missing key, so the decoded fields are never null.
        fileName = jsonObject.optString("fileName");
        fileSize = jsonObject.optString("fileSize");
        localPath = jsonObject.optString("localPath");
        url = jsonObject.optString("url");
        return this;
    }

    @Override
    public String getDisplayContent() {
        // The summary is the same fixed text whatever the file's name.
        return "[文件]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(fileName);
        dest.writeString(fileSize);
    }

    public static final Parcelable.Creator<GGFileContent> CREATOR = new Parcelable.Creator<GGFileContent>() {
        @Override
        public GGFileContent createFromParcel(Parcel in) {
            return new GGFileContent(in);
        }

        @Override
        public GGFileContent[] newArray(int size) {
            return new GGFileContent[size];
        }
    };
}
