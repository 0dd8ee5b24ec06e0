/*
 * Runs the call flows through the app's own screens, endpoints and IM link, with CallTestSupport
 * supplying the application, server and sign-in. call() places a voice call from a personal chat
 * and finds the server's room by the name LiveKitManagerV2 stored. invite() creates the room with
 * a direct post to rtc/rooms, skipping the caller's UI. ring() hands the app over to the callee
 * and returns the incoming screen that the invitation started. Each test then checks member states
 * and the ended flag on the server, and which screens start or finish. A new CallTestSupport is
 * made for every test and closed afterwards.
 */
package cn.telrenix.im.livekit;

import static com.elvirex.im.local.TestSupport.account;
import static com.elvirex.im.local.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.base.endpoint.EndpointManager;
import com.chat.uikit.chat.ChatActivity;
import com.elvirex.im.local.AppTestRunner;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import stub.server.Accounts;
import stub.server.CallApi;

/** The call jobs through the app's own screens and endpoints against the backend stand-in, up to LiveKit's native part. */
@RunWith(AppTestRunner.class)
public class CallJobsTest {
    private CallTestSupport t;

    @Before
    public void setUp() throws Exception {
        t = new CallTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        t.close();
    }

    /** The caller's screen of a voice call from the chat with callee; returns the room the server made. */
    private CallApi.Room call(Accounts.Account caller, Accounts.Account callee) throws Exception {
        t.signIn(caller, false);
        ChatActivity chat = t.chat(callee.uid, WKChannelType.PERSONAL);
        chat.onAudioCalling();
        Intent screen = t.started(LiveVideoCallingActivity.class);
        // A voice call carries callType 2, the same value that invite posts as call_type.
        assertEquals(2, screen.getIntExtra("callType", 0));
        t.open(LiveVideoCallingActivity.class, screen);
        // The room name is known only after the calling screen has stored its room configuration.
        await(() -> LiveKitManagerV2.Companion.getInstance().getRoomConfig() != null);
        return t.server.calls.find(LiveKitManagerV2.Companion.getInstance().getRoomConfig().room_name);
    }

    /** The callee's incoming screen, opened by the invitation that reaches the app over the IM link. */
    private LiveVideoReceivingActivity ring(Accounts.Account callee, String roomName) throws Exception {
        t.handOver();
        t.signIn(callee, true);
        Intent screen = t.started(LiveVideoReceivingActivity.class);
        // The incoming screen must name the same room that the server created.
        assertEquals(roomName, screen.getStringExtra("roomName"));
        return t.open(LiveVideoReceivingActivity.class, screen);
    }

    private CallApi.Room invite(Accounts.Account caller, Accounts.Account callee) throws Exception {
        // The room is created over the API as the caller, without opening any caller screen.
        String name = t.post(caller, "rtc/rooms", "{\"channel_id\":\"" + callee.uid + "\",\"channel_type\":1,\"call_type\":2}")
                .getString("room_name");
        return t.server.calls.find(name);
    }

    @Test
    public void voiceCallFromTheChatCreatesTheRoomAndRingsTheCallee() throws Exception {
        Accounts.Account caller = account(), callee = account();
        CallApi.Room room = call(caller, callee);
        assertEquals(caller.uid, room.hostUid);
        // Right after creation, the callee's member state on the server is ringing.
        assertEquals("ringing", room.members.get(callee.uid).state);
        ring(callee, room.name);
    }

    @Test
    public void calleeAcceptsAndTheCallerHearsOfIt() throws Exception {
        Accounts.Account caller = account(), callee = account();
        CallApi.Room room = call(caller, callee);
        LiveVideoReceivingActivity incoming = ring(callee, room.name);
        // Tapping accept must lead to an accept configuration and change the callee's member state
        // to joined.
        incoming.getWkVBinding().ivBtnAccept.performClick();
        await(() -> LiveKitManagerV2.Companion.getInstance().getAcceptConfig() != null);
        assertEquals("joined", room.members.get(callee.uid).state);
        // Switching back to the caller checks that the acceptance reaches the caller's side.
        t.handOver();
        t.signIn(caller, true);
        await(() -> LiveKitManagerV2.Companion.getInstance().getPeerAccepted());
    }

    @Test
    public void calleeRefusesAndTheCallEnds() throws Exception {
        Accounts.Account caller = account(), callee = account();
        CallApi.Room room = invite(caller, callee);
        LiveVideoReceivingActivity incoming = ring(callee, room.name);
        // Cancelling on the incoming screen is a refusal: the room ends and the callee is marked
        // declined.
        incoming.getWkVBinding().ivBtnCancel.performClick();
        await(() -> room.ended);
        assertEquals("declined", room.members.get(callee.uid).state);
        assertTrue(incoming.isFinishing());
    }

    @Test
    public void callerCancelBeforeAnswerClosesTheCalleeScreen() throws Exception {
        Accounts.Account caller = account(), callee = account();
        CallApi.Room room = invite(caller, callee);
        LiveVideoReceivingActivity incoming = ring(callee, room.name);
        assertFalse(incoming.isFinishing());
        // The caller cancels through the API while the callee's screen is open.
        t.post(caller, "rtc/cancel", "{\"room_name\":\"" + room.name + "\"}");
        await(incoming::isFinishing);
        // Once cancelled, the room is reported as terminal by the app's endpoint.
        assertEquals(Boolean.TRUE, EndpointManager.getInstance().invoke("is_terminal_incoming_call", room.name));
    }

    @Test
    public void teenModeRefusesAnIncomingCall() throws Exception {
        Accounts.Account caller = account(), callee = account();
        CallApi.Room room = invite(caller, callee);
        // The teen-mode flag is stored per uid and set before sign-in, so it is in place when the
        // invitation arrives.
        WKSharedPreferencesUtil.getInstance().putBoolean(callee.uid + "_teen_mode_enabled_v1", true);
        t.signIn(callee, true);
        await(() -> room.ended);
        assertEquals("declined", room.members.get(callee.uid).state);
        // The call is declined without any screen being started.
        assertNull(shadowOf(t.app).getNextStartedActivity());
    }

    @Test
    public void groupCallIsCreatedFromPickedMembersAndJoinedByAMemberBeforeItsEndTime() throws Exception {
        Accounts.Account host = account(), member = account();
        // The group id is made unique with nanoTime, and both accounts are members.
        String group = "g" + System.nanoTime();
        t.server.im.groups.create(group, "群", List.of(host.uid, member.uid));
        t.signIn(host, false);
        ChatActivity chat = t.chat(group, WKChannelType.GROUP);
        // The group's first opening syncs its members, which the picker lists.
        await(() -> WKIM.getInstance().getChannelMembersManager().getMembers(group, WKChannelType.GROUP).size() == 2);
        chat.onAudioCalling();
        ChooseVideoCallMembersActivity picker = t.open(ChooseVideoCallMembersActivity.class,
                t.started(ChooseVideoCallMembersActivity.class));
        // The first row of the picker is selected; with two members this is expected to be the
        // other member.
        picker.getWkVBinding().recyclerView.getChildAt(0).performClick();
        picker.rightButtonClick();
        Intent meeting = t.started(GroupVoiceMeetingActivity.class);
        assertTrue(meeting.getBooleanExtra("isHost", false));
        CallApi.Room room = t.server.calls.find(meeting.getStringExtra("roomName"));
        assertEquals("ringing", room.members.get(member.uid).state);

        t.signIn(member, false);
        // The member joins through the endpoint, passing the room's own endTime.
        JSONObject join = new JSONObject().put("roomName", room.name).put("channelId", group).put("endTime", room.endTime);
        assertEquals(Boolean.TRUE, EndpointManager.getInstance().invoke("join_group_voice", join));
        assertEquals(room.name, t.started(GroupVoiceMeetingActivity.class).getStringExtra("roomName"));
        // endTime is in epoch seconds; one second in the past makes the same join fail.
        join.put("endTime", System.currentTimeMillis() / 1000 - 1);
        assertEquals(Boolean.FALSE, EndpointManager.getInstance().invoke("join_group_voice", join));
    }

    @Test
    public void pendingCallIsRecoveredFromTheServer() throws Exception {
        Accounts.Account caller = account(), callee = account();
        CallApi.Room room = invite(caller, callee);
        t.signIn(callee, false);
        t.chat(caller.uid, WKChannelType.PERSONAL);
        // With a room still pending for the callee, the recovery endpoint opens the incoming
        // screen from the server's data.
        assertEquals(Boolean.TRUE, EndpointManager.getInstance().invoke("recover_pending_incoming_call", null));
        Intent screen = t.started(LiveVideoReceivingActivity.class);
        assertEquals(room.name, screen.getStringExtra("roomName"));
        assertEquals(caller.uid, screen.getStringExtra("channelId"));
        // The channel name is filled in, not left null.
        assertNotNull(screen.getStringExtra("channelName"));
    }
}
