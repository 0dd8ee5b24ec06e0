package com.lorvevan.wukongim.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvirex.im.local.AppTestRunner;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKCMD;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKConnectStatus;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.msgmodel.WKTextContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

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
        me = signedIn();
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
        assertEquals("127.0.0.1", WKConnection.getInstance().getAuthenticatedEndpoint());
        Peer friend = new Peer(signedIn());
        WKIM.getInstance().getMsgManager().sendMessage(new WKTextContent("hi"), null, friend.uid,
                WKChannelType.PERSONAL);
        JSONObject got = friend.read("recv").getJSONObject("message");
        assertEquals(me.uid, got.getString("channel_id"));
        assertEquals("hi", got.getJSONObject("payload").getString("content"));
        await(() -> {
            WKMsg sent = WKIM.getInstance().getMsgManager().getWithMessageID(got.optString("message_id"));
            return sent != null && sent.status == WKMsg.STATUS_SUCCESS;
        });

        friend.send(me.uid, "hello");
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
        WKIM.getInstance().getCMDManager().removeCmdListener("room.invoke.cancel");
    }

    @Test
    public void aDroppedLinkIsNoticedAndRetriedWithinTheBudgetAndCatchesUp() throws Exception {
        connect();
        Peer friend = new Peer(signedIn());
        statuses.clear();
        server.im.drop(me.uid);
        await(() -> statuses.contains(WKConnectStatus.FAIL));
        assertEquals("", WKConnection.getInstance().getAuthenticatedEndpoint());
        friend.send(me.uid, "missed");
        WKIM.getInstance().getMsgManager().sendMessage(new WKTextContent("queued"), null, friend.uid,
                WKChannelType.PERSONAL);

        await(() -> statuses.contains(WKConnectStatus.SYNC_COMPLETED));
        assertEquals("missed", ((WKTextContent) awaitStored("missed-" + friend.uid).baseContentMsgModel).content);
        assertEquals("queued", friend.read("recv").getJSONObject("message").getJSONObject("payload")
                .getString("content"));
    }

    @Test
    public void aRefusedTokenStopsTheConnection() throws Exception {
        WKIM.getInstance().init(RuntimeEnvironment.getApplication(), me.uid, "stale");
        WKIM.getInstance().getConnectionManager().connection();
        await(() -> statuses.contains(WKConnectStatus.KICKED));
        Thread.sleep(2_500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WKConnectStatus.KICKED, (int) statuses.get(statuses.size() - 1));
    }

    private Accounts.Account signedIn() {
        Accounts.Account account = server.accounts.create("im" + System.nanoTime(), "pw");
        server.accounts.signIn(account, "test");
        return account;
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
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ConnectionAttemptBudget.MIN_ROUTE_SELECTION_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met within the budget");
    }

    /** The other user: a raw TCP client of the IM server's wire format. */
    private final class Peer {
        final String uid;
        final BufferedReader in;
        final PrintWriter out;

        Peer(Accounts.Account account) throws Exception {
            uid = account.uid;
            String address = server.imAddress();
            Socket socket = new Socket(InetAddress.getLoopbackAddress(),
                    Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
            socket.setSoTimeout(ConnectionAttemptBudget.MIN_ROUTE_SELECTION_MS);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            out.println(new JSONObject().put("t", "auth").put("uid", uid).put("token", account.imToken)
                    .put("last_seq", 0));
            assertEquals(1, read("connack").getInt("reason_code"));
        }

        /** The next frame of that type, skipping others. */
        JSONObject read(String type) throws Exception {
            while (true) {
                JSONObject frame = new JSONObject(in.readLine());
                if (type.equals(frame.getString("t"))) return frame;
            }
        }

        /** A text message to a user; its client_msg_no is text-uid. */
        void send(String to, String text) throws Exception {
            out.println(new JSONObject().put("t", "send").put("client_seq", 1).put("client_msg_no", text + "-" + uid)
                    .put("channel_id", to).put("channel_type", 1)
                    .put("payload", new JSONObject().put("type", 1).put("content", text)));
        }
    }
}
