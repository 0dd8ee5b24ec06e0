/*
 * Sends the LiveKit call requests to the server through one shared instance. Each method builds a
 * JSON body or path argument, passes the LiveService call to the inherited request helper, and
 * hands the outcome to a listener. createRoom and videoCallAccept wrap results in their own
 * listener types: on success they report code 200, an empty message and the result, and on failure
 * the server code, message and a null result. The other calls pass the caller's
 * IRequestResultListener straight through, and the class keeps no per-call state.
 */
package cn.telrenix.im.livekit.services;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;

import java.util.List;

public class LiveKitModel extends WKBaseModel {

    /**
     * The holder class is loaded, and the single instance built, only on the first call. JVM class
     * initialisation makes this race-free without locking.
     */
    public static LiveKitModel getInstance() {
        return LiveKitModelBinder.liveKitModel;
    }

    private static class LiveKitModelBinder {
        private final static LiveKitModel liveKitModel = new LiveKitModel();
    }

    private LiveKitModel() {

    }

    /**
     * Fire-and-forget upload: success is ignored and a failure logs only its code, never the
     * message, so callers get no signal either way.
     */
    public void reportCallDiagnostic(JSONObject jsonObject) {
        request(createService(LiveService.class).callDiagnostic(jsonObject), new IRequestResultListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
            }

            @Override
            public void onFail(int code, String msg) {
                Log.w("DemoCall", "diagnostic_upload_failed code=" + code);
            }
        });
    }

    /**
     * Convenience form for a call with no invitees; the null list makes the body omit invite_uids.
     */
    public void createRoom(String channelId, byte channelType, int callType, iRoomCreateListener listener) {
        createRoom(channelId, channelType, callType, null, listener);
    }

    public void createRoom(String channelId, byte channelType, int callType, List<String> inviteUIDs, iRoomCreateListener listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("channel_id", channelId);
        jsonObject.put("channel_type", channelType);
        jsonObject.put("call_type", callType);
        // Only a non-empty list is sent, so null and an empty list produce the same body.
        if (inviteUIDs != null && !inviteUIDs.isEmpty()) jsonObject.put("invite_uids", inviteUIDs);
        request(createService(LiveService.class).createRoom(jsonObject), new IRequestResultListener<CreateRoomRes>() {
            @Override
            public void onSuccess(CreateRoomRes result) {
                // 200 is a fixed success marker here, not the server's status; callers check it
                // together with a non-null result.
                listener.onResult(200, "", result);
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(code, msg, null);
            }
        });
    }

    public void videoCallAccept(String roomName, iRoomAcceptListener listener) {
        request(createService(LiveService.class).videoCallingAccept(roomName), new IRequestResultListener<AcceptRes>() {
            @Override
            public void onSuccess(AcceptRes result) {
                listener.onResult(200, "", result);
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(code, msg, null);
            }
        });
    }

    public void getPendingIncomingCall(IRequestResultListener<PendingIncomingCallRes> listener) {
        request(createService(LiveService.class).pendingIncomingCall(), listener);
    }

    /**
     * The raw listener type lets callers take any result type; the body carries only room_name.
     */
    public void videoCallRefuse(String roomName, IRequestResultListener listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("room_name", roomName);

        request(createService(LiveService.class).videoCallingRefused(jsonObject), listener);
    }

    /**
     * Defaults to no mode, not connected and zero duration, so the body holds room_name,
     * client_connected false and client_duration_ms 0.
     */
    public void videoCallCancel(String roomName, IRequestResultListener listener) {
        videoCallCancel(roomName, "", false, 0, listener);
    }

    public void videoCallCancel(String roomName, String mode, IRequestResultListener listener) {
        videoCallCancel(roomName, mode, false, 0, listener);
    }

    public void videoCallCancel(String roomName, String mode, boolean clientConnected, long clientDurationMs, IRequestResultListener listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("room_name", roomName);
        // A null or empty mode leaves the key out rather than sending an empty string.
        if (mode != null && !mode.isEmpty()) {
            jsonObject.put("mode", mode);
        }
        jsonObject.put("client_connected", clientConnected);
        // Negative durations are clamped, e.g. -250 becomes 0 while 4000 is sent unchanged.
        jsonObject.put("client_duration_ms", Math.max(0, clientDurationMs));

        request(createService(LiveService.class).videoCallingCancel(jsonObject), listener);
    }

    public void getGroupRoomState(String roomName, IRequestResultListener<JSONObject> listener) {
        request(createService(LiveService.class).groupRoomState(roomName), listener);
    }

    public void updateGroupMemberMute(String roomName, boolean muted, IRequestResultListener<CommonResponse> listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("room_name", roomName);
        jsonObject.put("muted", muted);
        request(createService(LiveService.class).updateGroupMember(jsonObject), listener);
    }

    /**
     * Unlike createRoom, the invite list is put into the body without a null or empty check.
     */
    public void inviteGroupMembers(String roomName, List<String> inviteUIDs, IRequestResultListener listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("room_name", roomName);
        jsonObject.put("invite_uids", inviteUIDs);
        request(createService(LiveService.class).inviteGroupMembers(jsonObject), listener);
    }

    /**
     * Called once per createRoom request with either code 200 and a result, or the failure code,
     * message and null.
     */
    public interface iRoomCreateListener {
        void onResult(int code, String msg, CreateRoomRes createRoomRes);
    }

    public interface iRoomAcceptListener {
        void onResult(int code, String msg, AcceptRes createRoomRes);
    }
}
