package cn.telrenix.im.livekit;

import static com.elvirex.im.local.TestSupport.await;
import static com.elvirex.im.local.TestSupport.connect;
import static com.elvirex.im.local.TestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.chat.uikit.WKUIKitApplication;
import com.chat.uikit.chat.ChatActivity;
import com.chat.base.utils.ActManagerUtils;
import com.elvirex.im.local.TestSupport;
import com.lorvevan.wukongim.WKIM;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stub.server.Accounts;
import stub.server.BackendServer;

/**
 * Accounts on the backend stand-in, the app signed in as one of them, and the call screens opened from the
 * intents the app starts. A call screen stops where LiveKit.create needs native WebRTC (UnsatisfiedLinkError);
 * what it set up before that (its listeners, its server requests) keeps running.
 */
final class CallTestSupport {
    final BackendServer server;
    final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    CallTestSupport() throws Exception {
        server = BackendServer.shared();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Robolectric creates no content providers, so androidx.startup never attaches the process lifecycle as a
        // device does at start: the app is put in front here.
        ((androidx.lifecycle.LifecycleRegistry) androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle())
                .setCurrentState(androidx.lifecycle.Lifecycle.State.STARTED);
        WKUIKitApplication.getInstance().init(app);
        GGVideoApplication.getInstance().init(app);
    }

    /** Makes the app act as this account, connected to the IM stand-in (whose waiting commands then arrive). */
    void signIn(Accounts.Account a, boolean connect) {
        WKIM.getInstance().getConnectionManager().disconnect();
        TestSupport.signIn(a);
        if (connect) connect();
    }

    ChatActivity chat(String channelId, byte channelType) {
        return open(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("channelID", channelId).putExtra("channelType", channelType));
    }

    /** Creates the activity of the intent; a call screen stops at LiveKit.create, which these machines cannot run. */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        screens.add(controller);
        try {
            controller.setup();
        } catch (Throwable e) {
            Throwable cause = e;
            while (cause != null && !(cause instanceof LinkageError)) cause = cause.getCause();
            if (cause == null) throw e;
        }
        idle();
        return controller.get();
    }

    /** The next activity that the app started, which must be of this type. */
    Intent started(Class<?> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
        if (!type.getName().equals(found[0].getComponent().getClassName())) {
            throw new AssertionError("started " + found[0].getComponent().getClassName());
        }
        return found[0];
    }

    /** A request as another account, the other side of the call. */
    org.json.JSONObject post(Accounts.Account as, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("token", as.token);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new org.json.JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The screens opened so far belong to the other account's phone: the app no longer counts them as its own. */
    void handOver() {
        for (ActivityController<?> screen : screens) ActManagerUtils.getInstance().onActivityDestroyed(screen.get());
    }

    void close() throws InterruptedException {
        // Answers still on their way (a pending-call check after an IM login) land in this test, not the next.
        for (long end = System.currentTimeMillis() + 1_000; System.currentTimeMillis() < end; Thread.sleep(20)) idle();
        for (ActivityController<?> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (Throwable ignored) {
                // a call screen that stopped at LiveKit.create has no room to release
            }
        }
        LiveKitManagerV2.Companion.getInstance().exitCalling(app);
        WKIM.getInstance().getConnectionManager().disconnect();
        shadowOf(app).clearNextStartedActivities();
    }
}
