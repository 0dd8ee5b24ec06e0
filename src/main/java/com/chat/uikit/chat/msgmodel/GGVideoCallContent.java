/*
 * Message content of type 9989 that records a call, converts its four fields to and from JSON, and
 * supplies the preview text. A process-wide set of ended group room names is shared by all
 * instances: markGroupRoomEnded adds names to it and isGroupRoomEnded reads it.
 */
package com.chat.uikit.chat.msgmodel;

import com.lorvevan.wukongim.msgmodel.WKMessageContent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A call record (type 9989): {"call_type" (1 video, else audio), "group_call" (1 group), "active",
 * "room_name"}. Group rooms reported ended ("group_voice_room_ended") can no longer be joined.
 */
public class GGVideoCallContent extends WKMessageContent {
    /**
     * Each add or contains call is synchronized. The set lives only in memory for the process, and
     * no code here removes a name from it.
     */
    private static final Set<String> ENDED_GROUP_ROOMS = Collections.synchronizedSet(new HashSet<>());

    public int call_type;
    public int group_call;
    public boolean active;
    public String room_name;

    public GGVideoCallContent() {
        type = 9989;
    }

    public static boolean isGroupRoomEnded(String roomName) {
        return roomName != null && ENDED_GROUP_ROOMS.contains(roomName);
    }

    public static void markGroupRoomEnded(String roomName) {
        // Null and empty names are ignored, so they can never count as ended.
        if (roomName != null && !roomName.isEmpty()) ENDED_GROUP_ROOMS.add(roomName);
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject json = new JSONObject();
        try {
            json.put("call_type", call_type);
            json.put("group_call", group_call);
            json.put("active", active);
            // With org.json, putting a null value removes the key, so a null room_name is left out
            // of the JSON.
            json.put("room_name", room_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject json) {
        // optInt returns 0 for a missing key, so a record without these fields reads as an audio
        // call that is not a group call.
        call_type = json.optInt("call_type");
        group_call = json.optInt("group_call");
        active = json.optBoolean("active");
        // isNull is true both for a missing key and for JSON null, so either case gives a null
        // room_name rather than the text optString would return.
        room_name = json.isNull("room_name") ? null : json.optString("room_name");
        return this;
    }

    @Override
    public String getDisplayContent() {
        // The group check comes first, so a group record always shows the group label whatever its
        // call_type is.
        if (group_call == 1) return "[群语音]";
        return call_type == 1 ? "[视频通话]" : "[语音通话]";
    }
}
