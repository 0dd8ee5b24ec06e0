/*
 * Runs the diagnostics paths end to end against the shared BackendServer. A customer event, a
 * verification-105 toast and a crash each travel from a local queue on the device to the server.
 * Each test checks that the local copy survives a refused or pending upload and is removed once
 * the server has stored it. setUp initialises the base application and signs in a fresh account,
 * whose uid keys the server's customerLines and verificationEvents maps.
 */
package com.chat.base.net;

import static com.elvirex.im.local.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.chat.base.WKBaseApplication;
import com.chat.base.config.WKConfig;
import com.chat.base.customer.CustomerDiagnostics;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.utils.CrashLogReporter;
import com.chat.base.utils.Verification105Queue;
import com.chat.base.utils.WKToastUtils;
import com.elvirex.im.local.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;

import stub.server.Accounts;
import stub.server.BackendServer;

/** Diagnostics uploads through WKCommonModel to the stand-in, kept locally until the server has stored them. */
@RunWith(AppTestRunner.class)
public class DiagnosticsTest {
    private BackendServer server;
    private Application app;
    private Accounts.Account account;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.shared();
        app = RuntimeEnvironment.getApplication();
        WKBaseApplication.getInstance().init(app.getPackageName(), app);
        account = NetTestSupport.signIn();
    }

    /**
     * Replaces only the token and keeps the signed-in uid, writing it both as the config token and
     * into the saved user info so that later requests carry it.
     */
    private void useToken(String token) {
        UserInfoEntity user = new UserInfoEntity();
        user.uid = account.uid;
        user.token = token;
        WKConfig.getInstance().setToken(token);
        WKConfig.getInstance().saveUserInfo(user);
    }

    @Test
    public void customerBatchIsAckedOnlyWhenStored() throws Exception {
        String token = account.token;
        // The unknown token is set before the event is recorded, so every flush in the next rounds
        // runs with it.
        useToken("unknown-to-the-server");
        new CustomerDiagnostics.Session().event("image_failed", "m1", "f1", 120, 7, 1, true, "chat");
        // Refused (401): nothing is stored, and the line stays queued for the next try.
        NetTestSupport.run(Duration.ofMillis(500), 10);
        // Ten looper steps of 500 ms pass, and still nothing is stored for this uid.
        assertNull(server.net.customerLines.get(account.uid));

        useToken(token);
        // Restoring the real token lets a later flush succeed without a new event, which shows the
        // line was kept on disk.
        await(() -> server.net.customerLines.containsKey(account.uid), Duration.ofMillis(500), 10_000);
        // Acknowledged once stored: later flushes send it no more.
        NetTestSupport.run(Duration.ofMillis(500), 10);
        // Exactly one stored line after ten more rounds means the acknowledged line was not sent
        // again.
        List<String> stored = server.net.customerLines.get(account.uid);
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).contains("\"name\":\"image_failed\""));
    }

    @Test
    public void verification105EventIsUploadedAndAcked() throws Exception {
        // Showing the toast alone starts the verification event; the test makes no explicit upload
        // call.
        WKToastUtils.getInstance().showToastFail("验证失败：105");
        await(() -> server.net.verificationEvents.containsKey(account.uid));
        // A second queue over the same folder reads the pending list from disk, so an empty list
        // means the event was acknowledged and removed.
        Verification105Queue queue = new Verification105Queue(new File(app.getFilesDir(), "verification105"));
        await(() -> queue.pending(account.uid).isEmpty());
        assertTrue(server.net.verificationEvents.get(account.uid).get(0).contains("toast_text_match"));
    }

    @Test
    public void aCrashIsLoggedThenUploadedAndDeletedOnceStored() throws Exception {
        // The handler is cleared before install and the original restored in finally, so the
        // reporter's handler is in place only inside this block.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Thread.setDefaultUncaughtExceptionHandler(null);
            CrashLogReporter.install(app);
            // Calling the handler directly on the current thread writes a crash log without ending
            // the thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        File logs = new File(app.getFilesDir(), "crash-logs");
        // One file sits under crash-logs before the upload; after it, the folder must empty, and
        // the stored line must carry the exception text.
        assertEquals(1, logs.list().length);

        CrashLogReporter.upload(app);
        await(() -> logs.list().length == 0);
        assertTrue(server.net.customerLines.get(account.uid).get(0).contains("IllegalStateException: boom"));
    }
}
