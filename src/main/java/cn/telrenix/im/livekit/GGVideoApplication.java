/*
 * Connects the app's one-to-one and group calls to the IM SDK and to the shared EndpointManager
 * registry. init registers named endpoint methods and IM command listeners that create rooms,
 * invite members, launch the call activities and react to invitations, acceptances and
 * cancellations. A personal invitation goes through "live_video_accepting": in the foreground it
 * opens LiveVideoReceivingActivity with a looping ringtone, in the background it waits under a
 * 60-second auto-refusal timer, and a group invitation becomes a join dialog instead. A missed
 * invitation is fetched again from the server when the process returns to the foreground, when the
 * IM connection reports status 6, or on request. Much of the shared state is changed inside
 * runnables posted to one main-looper handler.
 */
package cn.telrenix.im.livekit;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import cn.telrenix.im.livekit.services.LiveKitModel;
import cn.telrenix.im.livekit.services.PendingIncomingCallRes;

import com.chat.base.endpoint.EndpointHandler;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChatToolBarMenu;
import com.chat.base.endpoint.entity.CreateVideoCallMenu;
import com.chat.base.entity.BottomSheetItem;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;
import com.chat.base.teemode.TeenModeManager;
import com.chat.base.utils.ActManagerUtils;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKToastUtils;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKCMD;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.interfaces.ICMDListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton; init(Context) has to run first, because the endpoint handlers and
 * helpers read mContext without checking whether it was ever set.
 */
public class GGVideoApplication {
    private static final String CHANNEL_ID_DAILY = "video_call_channel_id";
    private static final int NOTIFY_ID_DAILY = 131104;
    private MediaPlayer player = null;
    /**
     * Main-looper handler for command work, recovery callbacks and the background timeout. Keeping
     * the timeout runnable on this one handler is what lets removeCallbacks cancel it later.
     */
    private final Handler incomingCallHandler = new Handler(Looper.getMainLooper());
    /**
     * Room of a personal invitation that arrived while the process was below STARTED. It is empty
     * when no timer is armed, and cancel, discard and teen-mode refusal compare against it before
     * stopping the timer.
     */
    private String backgroundIncomingRoom = "";
    /**
     * The runnable posted for the background room, kept so that cancelBackgroundIncomingTimeout
     * can remove exactly this callback.
     */
    private Runnable backgroundIncomingTimeout;
    /**
     * Stops the process lifecycle observer from being added twice if init is called again.
     */
    private boolean lifecycleObserverRegistered;
    /**
     * Copy of the last payload that reached "live_video_accepting". clearPendingIncomingCall drops
     * it only when the room matches, or when it is given an empty room.
     */
    private JSONObject pendingIncomingCall;
    /**
     * True while a server lookup for a pending call is outstanding, so a second recovery trigger
     * returns early instead of starting a parallel request.
     */
    private boolean pendingRecoveryInFlight;
    /**
     * Incremented for each recovery request. A response only applies its result when its captured
     * value still equals this counter.
     */
    private long pendingRecoveryGeneration;
    /**
     * The room and time of the last recovered call opened. PendingIncomingCallGuard.shouldOpen
     * uses them to decide whether the same room may be opened again now.
     */
    private String lastRecoveredRoomName = "";
    private long lastRecoveredAt;
    /**
     * Room whose receiving screen was launched and whose ringtone may be playing. Cancel, discard
     * and refusal clear it and stop the ringtone only when their room equals it.
     */
    String presentingIncomingRoom = "";
    /**
     * Rooms known to be over. The join checks, the recovery path and the
     * "is_terminal_incoming_call" endpoint consult it, so a late invitation for such a room is
     * ignored.
     */
    final IncomingCallTerminals incomingCallTerminals = new IncomingCallTerminals();
    /**
     * Open group-invite dialogs, keyed by room so that a cancellation marking the room ended can
     * close its dialog.
     */
    final GroupInviteDialogs groupInviteDialogs = new GroupInviteDialogs();

    /**
     * Private constructor; the only instance comes from getInstance.
     */
    private GGVideoApplication() {
    }

    /**
     * Holder-class idiom: the JVM creates the instance on first access to getInstance, and class
     * initialisation makes that creation happen once.
     */
    private static class VideoApplicationBinder {
        static final GGVideoApplication Video = new GGVideoApplication();
    }

    public static GGVideoApplication getInstance() {
        return VideoApplicationBinder.Video;
    }

    /**
     * Weak reference to the context given to init. get() can return null once the context is
     * collected, which is why most handlers check it before launching activities or showing
     * toasts.
     */
    public WeakReference<Context> mContext;

    /**
     * Registers every handler in order: the LiveKitManagerV2 setup, the foreground recovery
     * observer, the connection listener, then endpoint methods and IM command listeners.
     * Registering again with the same keys replaces or adds listeners depending on EndpointManager
     * and WKIM, so a single call is expected.
     */
    public void init(Context context) {
        this.mContext = new WeakReference<>(context);
        LiveKitManagerV2.Companion.getInstance().init(context);
        registerIncomingRecoveryObserver();
        WKIM.getInstance().getConnectionManager().addOnConnectionStatusListener("rtc_pending_recovery",
                (status, reasonCode) -> {
                    // Recovery runs only when the connection listener reports status 6. It is
                    // posted to the handler so that recovery state is changed on the main thread.
                    if (status == 6) {
                        incomingCallHandler.post(() -> recoverPendingIncomingCall("im_reconnected"));
                    }
                });
        // Called when a background invitation is handled elsewhere. The timer and the pending copy
        // are cleared only if the given room is the one the timer is armed for; any other room, or
        // a non-String argument, does nothing.
        EndpointManager.getInstance().setMethod("cancel_incoming_call_timeout", object -> {
            String roomName = object instanceof String ? (String) object : "";
            if (!TextUtils.isEmpty(roomName) && roomName.equals(backgroundIncomingRoom)) {
                cancelBackgroundIncomingTimeout();
                clearPendingIncomingCall(roomName);
            }
            return null;
        });
        // Returns true only for a String room already marked terminal; any other argument type
        // yields false.
        EndpointManager.getInstance().setMethod("is_terminal_incoming_call",
                object -> object instanceof String && incomingCallTerminals.contains((String) object));
        // Marks the room terminal before anything else, so later join checks and recovery skip it.
        // It then removes the notification and clears whichever of the background timer and the
        // presented screen belongs to the same room.
        EndpointManager.getInstance().setMethod("discard_expired_incoming_call", object -> {
            String roomName = object instanceof String ? (String) object : "";
            if (TextUtils.isEmpty(roomName)) return null;
            incomingCallTerminals.mark(roomName);
            EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName);
            if (roomName.equals(backgroundIncomingRoom)) {
                cancelBackgroundIncomingTimeout();
                clearPendingIncomingCall(roomName);
            }
            if (roomName.equals(presentingIncomingRoom)) {
                presentingIncomingRoom = "";
                stopRinging();
            }
            return null;
        });
        // Returns TRUE at once. The server lookup itself is posted and may still be skipped by the
        // guards in recoverPendingIncomingCall.
        EndpointManager.getInstance().setMethod("recover_pending_incoming_call", object -> {
            incomingCallHandler.post(() -> recoverPendingIncomingCall("expired_im_cmd"));
            return Boolean.TRUE;
        });
        // Reports a fixed value of 8 to whatever asks for "rtc_max_number".
        EndpointManager.getInstance().setMethod("rtc_max_number", object -> {
            return 8;
        });
        // Starts a group call from a member picker. Teen mode blocks it with a toast and returns
        // FALSE; an empty selection shows a toast and also returns FALSE.
        EndpointManager.getInstance().setMethod("create_video_call", object -> {
            if (blockedByTeenMode(teenModeCallLabel())) return Boolean.FALSE;
            if (object instanceof CreateVideoCallMenu menu && menu.WKChannels != null && !menu.WKChannels.isEmpty()) {
                ArrayList<String> inviteUIDs = new ArrayList<>();
                for (WKChannel channel : menu.WKChannels) {
                    // Null channels and empty IDs are dropped, so the invite list can end up
                    // shorter than the selection, or empty.
                    if (channel != null && !TextUtils.isEmpty(channel.channelID)) {
                        inviteUIDs.add(channel.channelID);
                    }
                }
                WKChannel groupChannel = WKIM.getInstance().getChannelManager().getChannel(menu.channelID, menu.channelType);
                // Uses the group's stored name, or a fixed label when the channel is unknown or
                // unnamed.
                String groupName = groupChannel == null || TextUtils.isEmpty(groupChannel.channelName) ? "群语音" : groupChannel.channelName;
                LiveKitModel.getInstance().createRoom(menu.channelID, menu.channelType, menu.callType, inviteUIDs, (code, msg, result) -> {
                    // Without a token and room name no room is usable, so the server message, or a
                    // default text when it is empty, is shown and onFailure runs.
                    if (result == null || TextUtils.isEmpty(result.token) || TextUtils.isEmpty(result.room_name)) {
                        WKToastUtils.getInstance().showToast(TextUtils.isEmpty(msg) ? "创建群语音失败" : msg);
                        if (menu.onFailure != null) menu.onFailure.run();
                        return;
                    }
                    try {
                        JSONObject params = new JSONObject();
                        params.put("channelId", menu.channelID);
                        params.put("channelName", groupName);
                        params.put("channelType", menu.channelType);
                        params.put("callType", menu.callType);
                        params.put("inviteUIDs", new JSONArray(inviteUIDs));
                        params.put("roomName", result.room_name);
                        params.put("roomToken", result.token);
                        // Hands over to the "live_video_calling" endpoint below. Because
                        // create_video_call always passes callType from the menu and the group
                        // channel type, a value of 2 for both opens GroupVoiceMeetingActivity as
                        // host.
                        Object started = EndpointManager.getInstance().invoke("live_video_calling", params);
                        if (Boolean.TRUE.equals(started)) {
                            if (menu.onSuccess != null) menu.onSuccess.run();
                        } else {
                            // The room already exists on the server, so it is cancelled when no
                            // screen could be opened; the outcome of the cancel request is not
                            // used.
                            LiveKitModel.getInstance().videoCallCancel(result.room_name, new IRequestResultListener<CommonResponse>() {
                                @Override public void onSuccess(CommonResponse ignored) {}
                                @Override public void onFail(int ignoredCode, String ignoredMessage) {}
                            });
                            WKToastUtils.getInstance().showToast("无法打开群语音，请稍后重试");
                            if (menu.onFailure != null) menu.onFailure.run();
                        }
                    } catch (Exception e) {
                        WKToastUtils.getInstance().showToast("无法打开群语音，请稍后重试");
                        if (menu.onFailure != null) menu.onFailure.run();
                    }
                });
                // TRUE here only means the create request was sent; the real outcome reaches the
                // caller through menu.onSuccess or menu.onFailure.
                return Boolean.TRUE;
            }
            WKToastUtils.getInstance().showToast("请至少选择一名群成员");
            return Boolean.FALSE;
        });
        EndpointManager.getInstance().setMethod("invite_group_voice_members", object -> {
            // Needs an existing roomName and a non-null channel list; any other input returns null
            // without a request.
            if (object instanceof CreateVideoCallMenu menu && !TextUtils.isEmpty(menu.roomName) && menu.WKChannels != null) {
                ArrayList<String> uids = new ArrayList<>();
                for (WKChannel channel : menu.WKChannels) {
                    if (channel != null && !TextUtils.isEmpty(channel.channelID)) uids.add(channel.channelID);
                }
                LiveKitModel.getInstance().inviteGroupMembers(menu.roomName, uids, new IRequestResultListener<CommonResponse>() {
                    @Override public void onSuccess(CommonResponse result) {
                        // After the server accepts the invites, the UIDs sent are broadcast
                        // through "group_voice_invites_updated", so screens can update before
                        // onSuccess runs.
                        EndpointManager.getInstance().invoke("group_voice_invites_updated", uids);
                        if (menu.onSuccess != null) menu.onSuccess.run();
                    }

                    @Override public void onFail(int code, String msg) {
                        WKToastUtils.getInstance().showToast(TextUtils.isEmpty(msg) ? "邀请失败" : msg);
                        if (menu.onFailure != null) menu.onFailure.run();
                    }
                });
                return Boolean.TRUE;
            }
            return null;
        });
        // Opens GroupVoiceMeetingActivity as a non-host participant. It returns FALSE when the
        // room is terminal, the invite has expired or teen mode blocks it, and null when the input
        // is not a JSONObject, the context is gone or the room name is empty.
        EndpointManager.getInstance().setMethod("join_group_voice", object -> {
            if (object instanceof JSONObject params) {
                String requestedRoom = params.optString("roomName");
                // canJoin gets the terminal flag, the invite's endTime and the current time, both
                // in seconds. For example, endTime 1000 compared with a current time of 1010 is a
                // past deadline.
                if (!GroupInviteDialogs.canJoin(incomingCallTerminals.contains(requestedRoom),
                        params.optLong("endTime"), System.currentTimeMillis() / 1000L)) return Boolean.FALSE;
                if (blockedByTeenMode(teenModeCallLabel())) return Boolean.FALSE;
                Context application = mContext.get();
                if (application != null && !TextUtils.isEmpty(params.optString("roomName"))) {
                    Intent intent = new Intent(application, GroupVoiceMeetingActivity.class);
                    intent.putExtra("roomName", params.optString("roomName"));
                    intent.putExtra("channelId", params.optString("channelId"));
                    intent.putExtra("channelName", params.optString("channelName", "群语音"));
                    // A missing channelType defaults to 2, the group type used elsewhere in this
                    // class.
                    intent.putExtra("channelType", (byte) params.optInt("channelType", 2));
                    intent.putExtra("callType", 2);
                    intent.putExtra("isHost", false);
                    // NEW_TASK is required to start an activity from a non-activity context.
                    // CLEAR_TOP with SINGLE_TOP reuses an open meeting screen rather than stacking
                    // a second one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    application.startActivity(intent);
                    return Boolean.TRUE;
                }
            }
            return null;
        });
        WKIM.getInstance().getCMDManager().addCmdListener("room.invoke.cancel", new ICMDListener() {
            @Override
            public void onMsg(WKCMD wkcmd) {
                // Work is posted to the handler because the cancel touches presentingIncomingRoom,
                // the timer and the activities, which the other paths also change on the main
                // thread.
                if (wkcmd == null || !wkcmd.cmdKey.equals("room.invoke.cancel")) return;
                incomingCallHandler.post(() -> {
                    String canceledRoomName = wkcmd.paramJsonObject == null
                            ? ""
                            : wkcmd.paramJsonObject.optString("room_name");
                    if (TextUtils.isEmpty(canceledRoomName)) return;

                    // Channel type 2 marks a group room. For a personal call (for example type 1)
                    // every cancel ends the room; for a group, only a cancel carrying room_ended
                    // true does, and any other cancel just withdraws one invitation.
                    boolean isGroupMeeting = wkcmd.paramJsonObject != null
                            && wkcmd.paramJsonObject.optInt("channel_type") == 2;
                    boolean roomEnded = !isGroupMeeting
                            || (wkcmd.paramJsonObject != null && wkcmd.paramJsonObject.optBoolean("room_ended", false));
                    // Marking the room terminal first makes any join dialog or recovery response
                    // that arrives later refuse the room.
                    if (roomEnded) incomingCallTerminals.mark(canceledRoomName);
                    if (roomEnded) {
                        if (isGroupMeeting) {
                            groupInviteDialogs.end(canceledRoomName);
                        }
                        // Sent for every ended room, personal as well as group, so listeners get
                        // the same notice for both.
                        EndpointManager.getInstance().invoke("group_voice_room_ended", canceledRoomName);
                    }

                    LiveKitManagerV2 manager = LiveKitManagerV2.Companion.getInstance();
                    Activity currentActivity = ActManagerUtils.getInstance().getCurrentActivity();
                    boolean currentIsCall = currentActivity != null
                            && (currentActivity.getClass() == LiveVideoReceivingActivity.class
                            || currentActivity.getClass() == LiveVideoCallingActivity.class
                            || currentActivity.getClass() == GroupVoiceMeetingActivity.class);
                    // A call screen's own roomName extra identifies the active room most directly,
                    // so it is preferred.
                    String currentRoomName = (currentIsCall && currentActivity.getIntent() != null)
                            ? currentActivity.getIntent().getStringExtra("roomName")
                            : "";
                    // Falls back to the manager's connected room, then to the room whose receiving
                    // screen was launched. With none of them set, activeRoomName stays empty.
                    String activeRoomName = !TextUtils.isEmpty(currentRoomName)
                            ? currentRoomName
                            : !TextUtils.isEmpty(manager.getRoomName())
                            ? manager.getRoomName()
                            : presentingIncomingRoom;
                    // A cancelled invitation in a group room that is still running must not
                    // close the ongoing group meeting.
                    if (isGroupMeeting && !roomEnded && manager.getRoom() != null && manager.getChannelType() == 2) {
                        activeRoomName = "";
                    }
                    // The router gets the cancelled, background and active room names and decides
                    // which of the four actions below to call.
                    IncomingCancelRouter.apply(
                            canceledRoomName,
                            backgroundIncomingRoom,
                            activeRoomName,
                            new IncomingCancelRouter.Actions() {
                                @Override
                                public void cancelNotification(String roomName) {
                                    EndpointManager.getInstance().invoke(
                                            "cancel_rtc_notification",
                                            roomName
                                    );
                                }

                                @Override
                                public void clearPending(String roomName) {
                                    clearPendingIncomingCall(roomName);
                                }

                                @Override
                                public void cancelTimeout() {
                                    cancelBackgroundIncomingTimeout();
                                }

                                @Override
                                public void closeActive() {
                                    // presentingIncomingRoom is reset only when it matches the
                                    // cancelled room, so a different invitation being presented
                                    // keeps its marker.
                                    if (canceledRoomName.equals(presentingIncomingRoom)) {
                                        presentingIncomingRoom = "";
                                    }
                                    Context appContext = mContext.get();
                                    if (appContext != null) manager.exitCalling(appContext);
                                    // Call screens of every kind are finished together, so no call
                                    // UI stays open after the manager has left the call.
                                    ActManagerUtils.getInstance().finishActivities(
                                            LiveVideoCallingActivity.class,
                                            LiveVideoReceivingActivity.class,
                                            GroupVoiceMeetingActivity.class
                                    );
                                }
                            }
                    );
                });
            }
        });
        // An invitation to a call: the IM command "room.invoke" {room_name, from, channel_id, channel_type,
        // call_type, end_time (s)} opens the incoming call like a recovered one does.
        WKIM.getInstance().getCMDManager().addCmdListener("room.invoke", cmd -> {
            if (cmd == null || !"room.invoke".equals(cmd.cmdKey) || cmd.paramJsonObject == null) return;
            JSONObject param = cmd.paramJsonObject;
            incomingCallHandler.post(() -> {
                try {
                    // A missing or non-positive channel_type becomes 1, so the invitation is
                    // handled as a personal call.
                    byte channelType = (byte) (param.optInt("channel_type") > 0 ? param.optInt("channel_type") : 1);
                    // A personal call is the caller's chat; a group call is the group's.
                    String conversationId = channelType == 2 || TextUtils.isEmpty(param.optString("from"))
                            ? param.optString("channel_id") : param.optString("from");
                    JSONObject payload = new JSONObject();
                    payload.put("roomName", param.optString("room_name"));
                    payload.put("channelId", conversationId);
                    // The display name is resolved locally at receipt time; an empty conversation
                    // ID gives a fixed placeholder.
                    payload.put("channelName", incomingDisplayName(conversationId, channelType));
                    payload.put("channelType", channelType);
                    payload.put("callType", param.optInt("call_type", 2));
                    // end_time is forwarded in seconds; the join checks compare it with
                    // currentTimeMillis divided by 1000.
                    payload.put("endTime", param.optLong("end_time"));
                    EndpointManager.getInstance().invoke("live_video_accepting", payload);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
        // The chat screen's call entry: its toolbar icon offers a voice or a video call of that chat.
        EndpointManager.getInstance().setMethod("wk_chat_tool_bar_call", "wk_chat_tool_bar", 97,
                object -> new ChatToolBarMenu("wk_chat_tool_bar_call", R.mipmap.audio_call_accept, -1, null,
                        (isSelected, conversation) -> {
                            List<BottomSheetItem> items = new ArrayList<>();
                            items.add(new BottomSheetItem("语音通话", 0, conversation::onAudioCalling));
                            items.add(new BottomSheetItem("视频通话", 0, conversation::onVideoCalling));
                            WKDialogUtils.getInstance().showBottomSheet(conversation.getChatActivity(), "", false, items);
                        }));
        // Hides the soft keyboard of whichever activity is current; it always returns null.
        EndpointManager.getInstance().setMethod("chat_keyboard_dismiss", object -> {
            hideKeyBoard(ActManagerUtils.getInstance().getCurrentActivity());
            return null;
        });
        // Passes the JSON parameters to ChooseVideoCallMembersActivity as a string extra. It
        // returns FALSE when the input is not a JSONObject or the context is gone.
        EndpointManager.getInstance().setMethod("open_group_voice_member_picker", object -> {
            Context application = mContext.get();
            if (!(object instanceof JSONObject) || application == null) return Boolean.FALSE;
            Intent intent = new Intent(application, ChooseVideoCallMembersActivity.class);
            intent.putExtra("params", object.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
            return Boolean.TRUE;
        });
        WKIM.getInstance().getCMDManager().addCmdListener("room.invoke.accepted", new ICMDListener() {
            @Override
            public void onMsg(WKCMD cmd) {
                if (cmd == null || !"room.invoke.accepted".equals(cmd.cmdKey) || cmd.paramJsonObject == null) return;
                LiveKitManagerV2 manager = LiveKitManagerV2.Companion.getInstance();
                String roomName = cmd.paramJsonObject.optString("room_name");
                // Applies only when the accepted room is the one this device is calling out to, as
                // recorded in the room config. Acceptances for other rooms are ignored.
                if (manager.getRoomConfig() != null && !TextUtils.isEmpty(roomName) && roomName.equals(manager.getRoomConfig().room_name)) {
                    manager.setPeerAccepted(true);
                    EndpointManager.getInstance().invoke("live_video_peer_accepted", roomName);
                }
            }
        });
        EndpointManager.getInstance().setMethod("live_video_calling", new EndpointHandler() {
            @Override
            public Object invoke(Object object) {
                // Outgoing calls are refused while teen mode is on, or while a call screen is
                // already the current activity.
                if (blockedByTeenMode(teenModeCallLabel())) return Boolean.FALSE;
                Activity activity = ActManagerUtils.getInstance().getCurrentActivity();
                if (activity != null) {
                    if (activity.getClass() == LiveVideoReceivingActivity.class ||
                            activity.getClass() == LiveVideoCallingActivity.class ||
                            activity.getClass() == GroupVoiceMeetingActivity.class) {
                        return Boolean.FALSE;
                    }
                }
                if (object != null) {
                    JSONObject jsonObject = (JSONObject) object;
                    try {
                        // A missing channelId, channelType or callType throws JSONException here,
                        // which the outer catch turns into FALSE.
                        String channelID = jsonObject.getString("channelId");
                        String channelName = jsonObject.optString("channelName", channelID);
                        byte channelType = (byte) jsonObject.getInt("channelType");
                        int callType = jsonObject.getInt("callType");
                        ArrayList<String> inviteUIDs = new ArrayList<>();
                        try {
                            // inviteUIDs may come as a JSONArray, as create_video_call sends it,
                            // or as a Java Collection. Empty entries are skipped in both forms.
                            if (jsonObject.has("inviteUIDs")) {
                                Object rawInviteUIDs = jsonObject.opt("inviteUIDs");
                                if (rawInviteUIDs instanceof JSONArray) {
                                    JSONArray array = (JSONArray) rawInviteUIDs;
                                    for (int i = 0; i < array.length(); i++) {
                                        String uid = array.optString(i);
                                        if (!TextUtils.isEmpty(uid)) inviteUIDs.add(uid);
                                    }
                                } else if (rawInviteUIDs instanceof Collection) {
                                    for (Object value : (Collection<?>) rawInviteUIDs) {
                                        if (value != null && !TextUtils.isEmpty(String.valueOf(value))) {
                                            inviteUIDs.add(String.valueOf(value));
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Boolean.FALSE;
                        }
                        Intent intent = new Intent();
                        intent.putExtra("channelId", channelID);
                        intent.putExtra("channelName", channelName);
                        intent.putExtra("channelType", channelType);
                        intent.putExtra("callType", callType);
                        intent.putStringArrayListExtra("inviteUIDs", inviteUIDs);
                        intent.putExtra("roomName", jsonObject.optString("roomName"));
                        intent.putExtra("roomToken", jsonObject.optString("roomToken"));

                        Context application = mContext.get();
                        if (application == null) return Boolean.FALSE;
                        // A group voice call always opens the meeting screen as host. Otherwise an
                        // existing room routes to the calling screen, then the receiving screen;
                        // each later check overrides the earlier ones, so a non-empty manager room
                        // name ends on LiveVideoReceivingActivity and also dismisses the
                        // notification.
                        if (channelType == 2 && callType == 2) {
                            intent.putExtra("isHost", true);
                            intent.setClass(application, GroupVoiceMeetingActivity.class);
                        } else if (LiveKitManagerV2.Companion.getInstance().getRoom() != null) {
                            if (LiveKitManagerV2.Companion.getInstance().getRoomConfig() != null) {
                                intent.setClass(application, LiveVideoCallingActivity.class);
                            }
                            if (LiveKitManagerV2.Companion.getInstance().getAcceptConfig() != null) {
                                intent.setClass(application, LiveVideoReceivingActivity.class);
                            }
                            if (!TextUtils.isEmpty(LiveKitManagerV2.Companion.getInstance().getRoomName())) {
                                intent.setClass(application, LiveVideoReceivingActivity.class);
                                LiveKitManagerV2.Companion.getInstance().dismissNotify();
                            }
                            LiveKitManagerV2.Companion.getInstance().amplify();
                        } else {
                            // No room is connected yet, so this is a new outgoing call.
                            intent.setClass(application, LiveVideoCallingActivity.class);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Uses init's context for the animation options, while the activity is
                        // started from the weakly held one.
                        ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.top_in, R.anim.fade_out);
                        application.startActivity(intent, options.toBundle());
                        return Boolean.TRUE;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return Boolean.FALSE;
                    }
                }
                return Boolean.FALSE;
            }
        });
        // The single entry point for incoming invitations, used by the room.invoke listener and by
        // recovery alike. It always returns null and only prints exceptions.
        EndpointManager.getInstance().setMethod("live_video_accepting", new EndpointHandler() {
            @Override
            public Object invoke(Object object) {
                if (object != null) {
                    JSONObject jsonObject = (JSONObject) object;
                    try {
                        String roomName = jsonObject.getString("roomName");
                        // Teen mode refuses the call before any UI appears, and clears the timer
                        // and the ringtone if they belong to this room.
                        if (TeenModeManager.getInstance().isEnabled()) {
                            refuseTeenModeIncomingCall(roomName);
                            return null;
                        }
                        String channelName = jsonObject.getString("channelName");
                        String channelID = jsonObject.getString("channelId");
                        byte channelType = (byte) jsonObject.getInt("channelType");
                        int callType = jsonObject.getInt("callType");
                        // Stored before the branches so that the timeout, cancellation and discard
                        // paths can find and clear it by room name.
                        rememberPendingIncomingCall(jsonObject);
                        if (channelType == 2) {
                            Activity activity = ActManagerUtils.getInstance().getCurrentActivity();
                            // A group invitation shows a dialog over the current activity, so one
                            // that arrives with no activity, or only a finishing one, is dropped
                            // apart from the copy stored above.
                            if (activity != null && !activity.isFinishing()) {
                                activity.runOnUiThread(() -> {
                                    long endTime = jsonObject.optLong("endTime");
                                    // Checked again on the UI thread, because the room may have
                                    // been cancelled or expired between the post and this
                                    // runnable.
                                    if (!GroupInviteDialogs.canJoin(incomingCallTerminals.contains(roomName), endTime,
                                            System.currentTimeMillis() / 1000L)) return;
                                    AlertDialog dialog = new AlertDialog.Builder(activity)
                                            .setTitle(channelName)
                                            .setMessage("邀请你加入群语音")
                                            .setNegativeButton("拒绝", (d, which) -> {
                                                LiveKitModel.getInstance().videoCallRefuse(roomName, new IRequestResultListener<CommonResponse>() {
                                                    @Override public void onSuccess(CommonResponse unused) {
                                                        EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName);
                                                    }
                                                    @Override public void onFail(int code, String msg) {}
                                                });
                                            })
                                            .setPositiveButton("加入", (d, which) -> {
                                                try {
                                                    // Checked once more at tap time, since the dialog
                                                    // can stay open past the deadline. For example,
                                                    // endTime 100 tapped at 120 only removes the
                                                    // notification.
                                                    if (!GroupInviteDialogs.canJoin(incomingCallTerminals.contains(roomName),
                                                            endTime, System.currentTimeMillis() / 1000L)) {
                                                        EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName);
                                                        return;
                                                    }
                                                    JSONObject params = new JSONObject();
                                                    params.put("roomName", roomName);
                                                    params.put("channelId", channelID);
                                                    params.put("channelName", channelName);
                                                    params.put("channelType", channelType);
                                                    params.put("endTime", endTime);
                                                    EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName);
                                                    EndpointManager.getInstance().invoke("join_group_voice", params);
                                                } catch (Exception ignored) {
                                                }
                                            })
                                            .create();
                                    // Registering by room lets groupInviteDialogs.end close this
                                    // dialog when the room ends.
                                    groupInviteDialogs.show(roomName, dialog);
                                });
                            }
                            return null;
                        }
                        ActManagerUtils.getInstance().getCurrentActivity();
                        // An open call screen means the user is already in a call; the invitation
                        // is not shown, but the pending copy is kept.
                        if (callScreenIsActive()) return null;
                        // Below STARTED no activity is launched. The timer refuses the call after
                        // 60 s unless a cancel or a later foreground visit handles it first.
                        if (!ProcessLifecycleOwner.get().getLifecycle().getCurrentState()
                                .isAtLeast(Lifecycle.State.STARTED)) {
                            scheduleBackgroundIncomingTimeout(roomName);
                            return null;
                        }
                        // In the foreground the invitation is shown right away, so any background
                        // timer and the pending copy are dropped.
                        cancelBackgroundIncomingTimeout();
                        clearPendingIncomingCall(roomName);
                        Context application = mContext.get();
                        Intent intent = new Intent();
                        intent.putExtra("channelId", channelID);
                        intent.putExtra("channelName", channelName);
                        intent.putExtra("channelType", channelType);
                        intent.putExtra("callType", callType);
                        intent.putExtra("roomName", roomName);
                        intent.putExtra("endTime", jsonObject.optLong("endTime"));
                        intent.setClass(application, LiveVideoReceivingActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.top_in, R.anim.fade_out);
                        // Set before startActivity so that the catch below, and any cancel that
                        // arrives, can match the room and stop the ringtone.
                        presentingIncomingRoom = roomName;
                        try {
                            // Only ring when no room is connected yet.
                            if (LiveKitManagerV2.Companion.getInstance().getRoom() == null) {
                                playRinging();
                            }
                            application.startActivity(intent, options.toBundle());
                        } catch (RuntimeException e) {
                            if (roomName.equals(presentingIncomingRoom)) {
                                presentingIncomingRoom = "";
                                stopRinging();
                            }
                            EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName);
                            throw e;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        });
    }

    /**
     * Adds the observer at most once. Each move of the whole process to STARTED schedules a
     * recovery attempt.
     */
    private void registerIncomingRecoveryObserver() {
        if (lifecycleObserverRegistered) return;
        lifecycleObserverRegistered = true;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(LifecycleOwner owner) {
                // The 150 ms delay lets the first activity resume, so the callScreenIsActive check
                // in recovery sees the current screen.
                incomingCallHandler.postDelayed(
                        () -> recoverPendingIncomingCall("process_foreground"),
                        150L
                );
            }
        });
    }

    /**
     * Keeps a copy built by serialising and parsing the payload, so later changes to the caller's
     * object do not touch it. If parsing fails, the same object is stored instead.
     */
    final void rememberPendingIncomingCall(JSONObject payload) {
        if (payload == null) return;
        try {
            pendingIncomingCall = new JSONObject(payload.toString());
        } catch (Exception ignored) {
            pendingIncomingCall = payload;
        }
    }

    /**
     * An empty roomName clears any pending call. Otherwise it must equal the stored "roomName", or
     * "room_name" when that key is absent; for example, stored "r1" and argument "r2" leaves it in
     * place.
     */
    final void clearPendingIncomingCall(String roomName) {
        if (pendingIncomingCall == null) return;
        String pendingRoomName = pendingIncomingCall.optString(
                "roomName",
                pendingIncomingCall.optString("room_name", "")
        );
        if (TextUtils.isEmpty(roomName) || roomName.equals(pendingRoomName)) {
            pendingIncomingCall = null;
        }
    }

    /**
     * True when the current activity is exactly one of the three call screen classes; subclasses
     * do not count.
     */
    final boolean callScreenIsActive() {
        Activity activity = ActManagerUtils.getInstance().getCurrentActivity();
        return activity != null
                && (activity.getClass() == LiveVideoReceivingActivity.class
                || activity.getClass() == LiveVideoCallingActivity.class
                || activity.getClass() == GroupVoiceMeetingActivity.class);
    }

    /**
     * Does nothing while the process is below STARTED, while a call screen is showing, or while a
     * lookup is already in flight. The source argument is not read here.
     */
    private void recoverPendingIncomingCall(String source) {
        if (!ProcessLifecycleOwner.get().getLifecycle().getCurrentState()
                .isAtLeast(Lifecycle.State.STARTED) || callScreenIsActive() || pendingRecoveryInFlight) {
            return;
        }
        pendingRecoveryInFlight = true;
        // The request captures its generation number. A callback whose number no longer matches
        // pendingRecoveryGeneration leaves state untouched, including the in-flight flag.
        long recoveryGeneration = ++pendingRecoveryGeneration;
        LiveKitModel.getInstance().getPendingIncomingCall(new IRequestResultListener<PendingIncomingCallRes>() {
            @Override
            public void onSuccess(PendingIncomingCallRes result) {
                incomingCallHandler.post(() -> {
                    if (!PendingIncomingCallGuard.isCurrentGeneration(
                            recoveryGeneration,
                            pendingRecoveryGeneration
                    )) {
                        return;
                    }
                    pendingRecoveryInFlight = false;
                    if (result == null || TextUtils.isEmpty(result.room_name)
                            || callScreenIsActive() || incomingCallTerminals.contains(result.room_name)) return;
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("roomName", result.room_name);
                        payload.put("callType", result.call_type);
                        // As on the room.invoke path, a non-positive channel type becomes 1.
                        byte channelType = (byte) (result.channel_type > 0 ? result.channel_type : 1);
                        payload.put("channelType", channelType);
                        // Unlike the room.invoke path, the caller ID is used whenever present,
                        // whatever the channel type, and channel_id only when "from" is empty.
                        String conversationId = TextUtils.isEmpty(result.from)
                                ? result.channel_id
                                : result.from;
                        payload.put("channelId", conversationId);
                        payload.put("channelName", incomingDisplayName(conversationId, channelType));
                        payload.put("endTime", result.end_time);
                        // Stored first and then opened through "live_video_accepting", which
                        // stores the same payload again and decides between dialog, screen and
                        // background timer.
                        rememberPendingIncomingCall(payload);
                        openRecoveredIncomingCall(payload);
                    } catch (Exception ignored) {
                    }
                });
            }

            @Override
            public void onFail(int code, String msg) {
                incomingCallHandler.post(() -> {
                    if (!PendingIncomingCallGuard.isCurrentGeneration(
                            recoveryGeneration,
                            pendingRecoveryGeneration
                    )) {
                        return;
                    }
                    pendingRecoveryInFlight = false;
                });
            }
        });
    }

    /**
     * Prefers the channel's remark, then its name, then the raw ID when the channel is unknown or
     * has neither. An empty ID gives a fixed placeholder text.
     */
    private String incomingDisplayName(String conversationId, byte channelType) {
        if (TextUtils.isEmpty(conversationId)) return "新来电";
        WKChannel channel = WKIM.getInstance().getChannelManager()
                .getChannel(conversationId, channelType);
        if (channel == null) return conversationId;
        if (!TextUtils.isEmpty(channel.channelRemark)) return channel.channelRemark;
        if (!TextUtils.isEmpty(channel.channelName)) return channel.channelName;
        return conversationId;
    }

    /**
     * PendingIncomingCallGuard.shouldOpen compares this room and time with the last recovered one,
     * so repeated triggers do not reopen the same call. The record is updated only when opening
     * goes ahead.
     */
    private void openRecoveredIncomingCall(JSONObject payload) {
        if (payload == null || callScreenIsActive()) return;
        String roomName = payload.optString("roomName", payload.optString("room_name", ""));
        long now = System.currentTimeMillis();
        if (!PendingIncomingCallGuard.shouldOpen(
                roomName,
                now,
                lastRecoveredRoomName,
                lastRecoveredAt
        )) return;
        lastRecoveredRoomName = roomName;
        lastRecoveredAt = now;
        EndpointManager.getInstance().invoke("live_video_accepting", payload);
    }

    /**
     * Returns true whenever teen mode is on, even when the toast cannot be shown because the
     * context is gone.
     */
    private boolean blockedByTeenMode(String actionLabel) {
        if (!TeenModeManager.getInstance().isEnabled()) return false;
        Context context = mContext.get();
        if (context != null) {
            WKToastUtils.getInstance().showToastNormal(context.getString(
                    com.chat.base.R.string.teen_mode_blocked_message,
                    actionLabel
            ));
        }
        return true;
    }

    /**
     * Returns an empty label when the context is gone, so the blocked message is built without the
     * action text.
     */
    private String teenModeCallLabel() {
        Context context = mContext.get();
        return context == null ? "" : context.getString(com.chat.base.R.string.teen_mode_action_call);
    }

    /**
     * Stops this room's timer and ringtone only when they belong to it, then always removes the
     * notification and sends a refusal to the server. The refusal's result is not used.
     */
    final void refuseTeenModeIncomingCall(String roomName) {
        if (!TextUtils.isEmpty(roomName) && roomName.equals(backgroundIncomingRoom)) {
            cancelBackgroundIncomingTimeout();
            clearPendingIncomingCall(roomName);
        }
        if (!TextUtils.isEmpty(roomName) && roomName.equals(presentingIncomingRoom)) {
            presentingIncomingRoom = "";
            stopRinging();
        }
        EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName);
        LiveKitModel.getInstance().videoCallRefuse(roomName, new IRequestResultListener<CommonResponse>() {
            @Override public void onSuccess(CommonResponse ignored) {}
            @Override public void onFail(int code, String msg) {}
        });
        Context context = mContext.get();
        if (context != null) {
            WKToastUtils.getInstance().showToastNormal(context.getString(
                    com.chat.base.R.string.teen_mode_blocked_message,
                    context.getString(com.chat.base.R.string.teen_mode_action_receive_call)
            ));
        }
    }

    /**
     * Cancels any earlier timer first, so only one background room is tracked at a time and an
     * older invitation loses its auto-refusal. An empty room only cancels.
     */
    final void scheduleBackgroundIncomingTimeout(String roomName) {
        cancelBackgroundIncomingTimeout();
        if (TextUtils.isEmpty(roomName)) return;
        backgroundIncomingRoom = roomName;
        // On firing, the runnable clears its own fields, stops any ringtone, removes the
        // notification and refuses the call on the server; the server's response is not used.
        backgroundIncomingTimeout = () -> {
            backgroundIncomingTimeout = null;
            backgroundIncomingRoom = "";
            clearPendingIncomingCall(roomName);
            stopRinging();
            EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName);
            LiveKitModel.getInstance().videoCallRefuse(roomName, new IRequestResultListener<CommonResponse>() {
                @Override public void onSuccess(CommonResponse ignored) {}
                @Override public void onFail(int code, String msg) {}
            });
        };
        // 60000 ms means the call is refused 60 seconds after a background invitation that nothing
        // handled.
        incomingCallHandler.postDelayed(backgroundIncomingTimeout, 60000L);
    }

    /**
     * Also resets the background room, so later comparisons against it fail until a new timer is
     * set.
     */
    final void cancelBackgroundIncomingTimeout() {
        if (backgroundIncomingTimeout != null) incomingCallHandler.removeCallbacks(backgroundIncomingTimeout);
        backgroundIncomingTimeout = null;
        backgroundIncomingRoom = "";
    }

    /**
     * Starts only when no player exists, so repeated calls do not overlap tones. The ringtone
     * loops from the raw resource on the ringtone stream, with speakerphone on and the audio mode
     * set to MODE_RINGTONE.
     */
    public void playRinging() {
        if (player == null && mContext.get() != null) {
            try {
                player = new MediaPlayer();
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setLegacyStreamType(AudioManager.STREAM_RING).build();
                player.setAudioAttributes(audioAttributes);
                AssetFileDescriptor afd = mContext.get().getResources().openRawResourceFd(R.raw.ringing);
                try {
                    player.setDataSource(afd);
                } finally {
                    // The descriptor is closed once setDataSource returns, which is allowed
                    // because the player no longer needs it; the finally block covers a failing
                    // setDataSource too.
                    afd.close();
                }
                player.setLooping(true);
                player.setVolume(1f, 1f);
                player.prepare();
                AudioManager audioManager = (AudioManager) mContext.get().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setSpeakerphoneOn(true);
                    audioManager.setMode(AudioManager.MODE_RINGTONE);
                }
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * stop can throw when the player is in a state that does not allow stopping; the fallback
     * still releases the player. Every path that gets as far as a release leaves player null, so
     * the next playRinging creates a new one.
     */
    public void stopRinging() {
        try {
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        } catch (Exception e) {
            try {
                if (player != null) {
                    player.release();
                    player = null;
                }
            } catch (Exception swallow) {
                player = null;
            }
        }
    }

    /**
     * Clears focus and hides the keyboard for the focused view. With no focused view it uses the
     * window's decor view, whose token also identifies the window.
     */
    public static void hideKeyBoard(Activity activity) {
        if (activity == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        View view = activity.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return;
        }
        View decorView = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        if (decorView != null) {
            decorView.clearFocus();
            imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
        }
    }
}
