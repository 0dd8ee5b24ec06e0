/*
 * Connects the app's IM client to the shared backend server and checks delivery both ways, command
 * dispatch, recovery after the server drops the link, and the end state after a refused token.
 * Each test initialises WKIM for a new account, answers the connection manager's address request
 * with the server's IM address, and records every connection status it reports. The waits poll
 * those statuses and the message store, and the connection is closed after each test.
 */
package com.lorvevan.wukongim.message;

import static com.elvirex.im.local.TestSupport.account;
import static com.elvirex.im.local.TestSupport.idle;
import static org.junit.Assert.assertEquals;

import com.elvirex.im.local.AppTestRunner;
import com.elvirex.im.local.TestSupport;
import com.elvirex.im.local.TestSupport.Peer;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKCMD;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKConnectStatus;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.msgmodel.WKTextContent;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stub.server.Accounts;
import stub.server.BackendServer;

/** The app's IM connection against the backend stand-in's IM server, with a raw socket as the other user. */
@RunWith(AppTestRunner.class)
public class WKConnectionTest {
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private BackendServer server;
    private Accounts.Account me;

    @Before
    public void setUp() throws IOException {
        server = BackendServer.shared();
        me = account();
        WKIM.getInstance().init(RuntimeEnvironment.getApplication(), me.uid, me.imToken);
        WKIM.getInstance().getConnectionManager().addOnGetIMAddressListener(
                callback -> callback.onAddress(server.imAddress()));
        WKIM.getInstance().getConnectionManager().addOnConnectionStatusListener("test",
                (status, reasonCode) -> statuses.add(status));
    }

    @After
    public void tearDown() {
        WKIM.getInstance().getConnectionManager().disconnect();
    }

    @Test
    public void aMessageSentByOneUserReachesTheOtherAndIsStored() throws Exception {
        connect();
        // Once authenticated, the endpoint is the loopback address the local server listens on;
        // after a drop it reads as an empty string.
        assertEquals("127.0.0.1", WKConnection.getInstance().getAuthenticatedEndpoint());
        Peer friend = new Peer(account());
        WKIM.getInstance().getMsgManager().sendMessage(new WKTextContent("hi"), null, friend.uid,
                WKChannelType.PERSONAL);
        JSONObject got = friend.awaitRecv();
        assertEquals(me.uid, got.getString("channel_id"));
        assertEquals("hi", got.getJSONObject("payload").getString("content"));
        // The sender's copy turns to STATUS_SUCCESS only when the ack arrives, which can be after
        // the friend already has the message, so this is polled.
        await(() -> {
            WKMsg sent = WKIM.getInstance().getMsgManager().getWithMessageID(got.optString("message_id"));
            return sent != null && sent.status == WKMsg.STATUS_SUCCESS;
        });

        friend.send(me.uid, "hello");
        // Looked up by client number, which is the text joined to the friend's uid by a dash.
        WKMsg stored = awaitStored("hello-" + friend.uid);
        assertEquals(friend.uid, stored.channelID);
        assertEquals("hello", ((WKTextContent) stored.baseContentMsgModel).content);
    }

    @Test
    public void aCommandFromTheServerReachesTheListenerOfItsKey() throws Exception {
        List<WKCMD> commands = new CopyOnWriteArrayList<>();
        WKIM.getInstance().getCMDManager().addCmdListener("room.invoke.cancel", commands::add);
        connect();
        server.im.pushCmd(me.uid, "room.invoke.cancel", Map.of("room_name", "r9"));
        await(() -> !commands.isEmpty());
        assertEquals("room.invoke.cancel", commands.get(0).cmdKey);
        assertEquals("r9", commands.get(0).paramJsonObject.optString("room_name"));
        // Removed so that commands with this key in later tests don't reach this listener.
        WKIM.getInstance().getCMDManager().removeCmdListener("room.invoke.cancel");
    }

    @Test
    public void aDroppedLinkIsNoticedAndRetriedWithinTheBudgetAndCatchesUp() throws Exception {
        connect();
        Peer friend = new Peer(account());
        // Cleared so the wait below sees only the FAIL caused by this drop, not statuses from the
        // first connect.
        statuses.clear();
        server.im.drop(me.uid);
        await(() -> statuses.contains(WKConnectStatus.FAIL));
        assertEquals("", WKConnection.getInstance().getAuthenticatedEndpoint());
        // Both happen while the link is down: after reconnecting, the missed message must come in
        // during the sync and the queued send must reach the friend.
        friend.send(me.uid, "missed");
        WKIM.getInstance().getMsgManager().sendMessage(new WKTextContent("queued"), null, friend.uid,
                WKChannelType.PERSONAL);

        await(() -> statuses.contains(WKConnectStatus.SYNC_COMPLETED));
        assertEquals("missed", ((WKTextContent) awaitStored("missed-" + friend.uid).baseContentMsgModel).content);
        assertEquals("queued", friend.awaitRecv().getJSONObject("payload").getString("content"));
    }

    @Test
    public void aRefusedTokenStopsTheConnection() throws Exception {
        // Re-initialised with a token the server refuses, so the connection ends in KICKED.
        WKIM.getInstance().init(RuntimeEnvironment.getApplication(), me.uid, "stale");
        WKIM.getInstance().getConnectionManager().connection();
        await(() -> statuses.contains(WKConnectStatus.KICKED));
        // Waiting over two seconds and then running the posts checks that nothing after the kick,
        // such as a retry, moves the last status away from KICKED.
        Thread.sleep(2_500);
        idle();
        assertEquals(WKConnectStatus.KICKED, (int) statuses.get(statuses.size() - 1));
    }

    private void connect() throws InterruptedException {
        WKIM.getInstance().getConnectionManager().connection();
        await(() -> statuses.contains(WKConnectStatus.SYNC_COMPLETED));
    }

    private static WKMsg awaitStored(String clientMsgNo) throws InterruptedException {
        await(() -> WKIM.getInstance().getMsgManager().getWithClientMsgNO(clientMsgNo) != null);
        return WKIM.getInstance().getMsgManager().getWithClientMsgNO(clientMsgNo);
    }

    /** Waits, running the main thread's posts, up to the route-selection budget. */
    private static void await(TestSupport.Condition condition) throws InterruptedException {
        TestSupport.await(condition, Duration.ZERO, ConnectionAttemptBudget.MIN_ROUTE_SELECTION_MS);
    }
}
