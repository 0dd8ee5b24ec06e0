package com.lorvevan.wukongim.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKCMD;
import com.lorvevan.wukongim.entity.WKConnectStatus;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.msgmodel.WKTextContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The connection against a scripted peer that speaks the wire format of WKConnection over TCP. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WKConnectionTest {
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private Peer peer;

    @Before
    public void setUp() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        WKIM.getInstance().init(RuntimeEnvironment.getApplication(), "me" + System.nanoTime(), "tk");
        WKIM.getInstance().getConnectionManager().addOnGetIMAddressListener(
                callback -> callback.onAddress("127.0.0.1:" + server.getLocalPort()));
        WKIM.getInstance().getConnectionManager().addOnConnectionStatusListener("test",
                (status, reasonCode) -> statuses.add(status));
        WKIM.getInstance().getConnectionManager().connection();
        peer = new Peer(server.accept());
    }

    @After
    public void tearDown() throws IOException {
        WKIM.getInstance().getConnectionManager().disconnect();
        server.close();
    }

    @Test
    public void logsInSyncsAndRelaysMessagesCommandsAndAcks() throws Exception {
        JSONObject auth = peer.read();
        assertEquals("auth", auth.getString("t"));
        assertEquals(WKIM.getInstance().getUid(), auth.getString("uid"));
        assertEquals("tk", auth.getString("token"));
        peer.write("{\"t\":\"connack\",\"reason_code\":1,\"messages\":[" + message("x1", 5, "hello") + "]}");
        await(() -> statuses.contains(WKConnectStatus.SYNC_COMPLETED));
        assertEquals("127.0.0.1", WKConnection.getInstance().getAuthenticatedEndpoint());
        WKMsg missed = WKIM.getInstance().getMsgManager().getWithMessageID("id-x1");
        assertEquals("hello", ((WKTextContent) missed.baseContentMsgModel).content);

        List<WKCMD> commands = new CopyOnWriteArrayList<>();
        WKIM.getInstance().getCMDManager().addCmdListener("room.invoke.cancel", commands::add);
        peer.write("{\"t\":\"cmd\",\"cmd\":\"room.invoke.cancel\",\"param\":{\"room_name\":\"r9\"}}");
        await(() -> !commands.isEmpty());
        assertEquals("room.invoke.cancel", commands.get(0).cmdKey);
        assertEquals("r9", commands.get(0).paramJsonObject.optString("room_name"));
        WKIM.getInstance().getCMDManager().removeCmdListener("room.invoke.cancel");

        WKIM.getInstance().getMsgManager().sendMessage(new WKTextContent("hi"), null, "friend",
                WKChannelType.PERSONAL);
        JSONObject send = peer.read();
        assertEquals("send", send.getString("t"));
        assertEquals("friend", send.getString("channel_id"));
        assertEquals("hi", send.getJSONObject("payload").getString("content"));
        assertEquals(1, send.getJSONObject("payload").getInt("type"));
        peer.write("{\"t\":\"sendack\",\"client_seq\":" + send.getLong("client_seq")
                + ",\"message_id\":\"s1\",\"message_seq\":6,\"reason_code\":1}");
        await(() -> WKIM.getInstance().getMsgManager().getWithMessageID("s1") != null);
        assertEquals(WKMsg.STATUS_SUCCESS,
                WKIM.getInstance().getMsgManager().getWithMessageID("s1").status);

        peer.write("{\"t\":\"recv\",\"message\":" + message("x2", 7, "again") + "}");
        await(() -> WKIM.getInstance().getMsgManager().getWithMessageID("id-x2") != null);
    }

    @Test
    public void aDropIsNoticedAndRetriedWithTheUnackedSend() throws Exception {
        peer.read();
        peer.write("{\"t\":\"connack\",\"reason_code\":1,\"messages\":[" + message("x1", 5, "hello") + "]}");
        await(() -> statuses.contains(WKConnectStatus.SYNC_COMPLETED));
        WKIM.getInstance().getMsgManager().sendMessage(new WKTextContent("lost"), null, "friend",
                WKChannelType.PERSONAL);
        String clientMsgNo = peer.read().getString("client_msg_no");
        peer.socket.close();
        await(() -> statuses.contains(WKConnectStatus.FAIL));
        assertEquals("", WKConnection.getInstance().getAuthenticatedEndpoint());

        server.setSoTimeout(ConnectionAttemptBudget.MIN_ROUTE_SELECTION_MS);
        peer = new Peer(server.accept());
        assertEquals(5, peer.read().getLong("last_seq"));
        peer.write("{\"t\":\"connack\",\"reason_code\":1,\"messages\":[]}");
        assertEquals(clientMsgNo, peer.read().getString("client_msg_no"));
    }

    @Test
    public void aRefusedTokenStopsTheConnection() throws Exception {
        peer.read();
        peer.write("{\"t\":\"connack\",\"reason_code\":3}");
        await(() -> statuses.contains(WKConnectStatus.KICKED));
        server.setSoTimeout(2_500);
        try {
            server.accept().close();
            throw new AssertionError("reconnected after a refused token");
        } catch (SocketTimeoutException expected) {
            // No new attempt came.
        }
    }

    private static String message(String clientMsgNo, long seq, String text) {
        return "{\"message_id\":\"id-" + clientMsgNo + "\",\"message_seq\":" + seq
                + ",\"client_msg_no\":\"" + clientMsgNo + "\",\"from_uid\":\"friend\","
                + "\"channel_id\":\"friend\",\"channel_type\":1,\"timestamp\":1700000000,"
                + "\"payload\":{\"type\":1,\"content\":\"" + text + "\"}}";
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met within 5 s");
    }

    private static final class Peer {
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            socket.setSoTimeout(5_000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        }

        JSONObject read() throws Exception {
            return new JSONObject(in.readLine());
        }

        void write(String frame) {
            out.println(frame);
        }
    }
}
