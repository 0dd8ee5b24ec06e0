package com.elvirex.im.local;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chat.base.config.WKConfig;
import com.chat.uikit.WKUIKitApplication;
import com.lorvevan.wukongim.WKIM;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.server.Accounts;
import stub.server.BackendServer;

/**
 * Shared by the tests: waiting on the main looper, signed-in accounts of the backend stand-in, the IM link, a signed-in
 * test class with a friend, an IM peer.
 */
public final class TestSupport {
    private TestSupport() {
    }

    private static BackendServer server() {
        try {
            return BackendServer.shared();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A condition waited for; one that throws counts as not met yet. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs what the main looper has due. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(Condition condition) throws InterruptedException {
        await(condition, Duration.ZERO, 10_000);
    }

    /**
     * Runs the main looper until the condition holds, moving its clock on by step each round, a round lasting as
     * long in real time (20 to 50 ms); fails after millis of real time.
     */
    public static void await(Condition condition, Duration step, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                if (condition.holds()) return;
            } catch (Exception notYet) {
                // checked again next round
            }
            Thread.sleep(Math.max(20, Math.min(50, step.toMillis())));
        }
        throw new AssertionError("condition not met within " + millis + " ms");
    }

    /** A new account of the backend stand-in, signed in on a device. */
    public static Accounts.Account account() {
        Accounts.Account account = server().accounts.create("u" + System.nanoTime(), "secret123");
        server().accounts.signIn(account, "test-device");
        return account;
    }

    /** Makes the app act as this account. */
    public static void signIn(Accounts.Account account) {
        WKConfig.getInstance().setUid(account.uid);
        WKConfig.getInstance().setToken(account.token);
        WKConfig.getInstance().setImToken(account.imToken);
        WKIM.getInstance().init(RuntimeEnvironment.getApplication(), account.uid, account.imToken);
    }

    /** Connects the signed-in account to the IM stand-in. */
    public static void connect() {
        WKIM.getInstance().getConnectionManager().addOnGetIMAddressListener(
                callback -> callback.onAddress(server().imAddress()));
        WKIM.getInstance().getConnectionManager().connection();
    }

    /**
     * A test class signed in as a new account of the backend stand-in, with a second account to talk to and the UI
     * kit joined as the app joins it; the IM link is closed after each test.
     */
    public abstract static class SignedInWithAFriend {
        protected final Application app = RuntimeEnvironment.getApplication();
        protected Accounts.Account me;
        protected Accounts.Account friend;

        @Before
        public void signInWithAFriend() {
            me = account();
            friend = account();
            signIn(me);
            WKUIKitApplication.getInstance().init(app);
        }

        @After
        public void disconnect() {
            WKIM.getInstance().getConnectionManager().disconnect();
        }
    }

    /** The first view of that type in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text of the row's TextView of that id. */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Another account on a connection of its own to the IM stand-in; its frames are read on a thread of their own. */
    public static final class Peer implements AutoCloseable {
        public final String uid;
        private final Socket socket;
        private final PrintWriter out;
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        public Peer(Accounts.Account account) throws Exception {
            uid = account.uid;
            String[] address = server().imAddress().split(":");
            socket = new Socket(address[0], Integer.parseInt(address[1]));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) lines.add(line);
                } catch (Exception closed) {
                    // the socket is closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            out.println(new JSONObject().put("t", "auth").put("uid", uid).put("token", account.imToken).put("last_seq", 0));
            assertEquals(1, read("connack").getInt("reason_code"));
        }

        /** A text message to a user; its client_msg_no is text-uid. */
        public void send(String to, String text) throws Exception {
            out.println(new JSONObject().put("t", "send").put("client_seq", 1).put("client_msg_no", text + "-" + uid)
                    .put("channel_id", to).put("channel_type", 1)
                    .put("payload", new JSONObject().put("type", 1).put("content", text)));
        }

        /** The next message relayed to this account. */
        public JSONObject awaitRecv() throws Exception {
            return read("recv").getJSONObject("message");
        }

        /** The next frame of that type, skipping others; the main looper runs meanwhile (some answers land there). */
        private JSONObject read(String type) throws Exception {
            long end = System.currentTimeMillis() + 15_000;
            while (System.currentTimeMillis() < end) {
                idle();
                String line = lines.poll(20, TimeUnit.MILLISECONDS);
                if (line != null && type.equals(new JSONObject(line).getString("t"))) return new JSONObject(line);
            }
            throw new AssertionError("no " + type + " within 15 s");
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
