/*
 * Signs in a new account by writing its uid and tokens to WKConfig, clears the agreement flag, and
 * starts the app's services as GGApplication does. It waits up to 15 s of real time for the IM
 * link to finish syncing, then has the server drop that account's connection. The app must then
 * start DisconnectLockActivity with a positive "startTimeMillis", and that screen must finish
 * itself once the link is back.
 */
package com.elvirex.im.local;

import static com.elvirex.im.local.TestSupport.account;
import static com.elvirex.im.local.TestSupport.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.chat.base.WKBaseApplication;
import com.chat.base.config.WKConfig;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.elvirex.im.local.net.DisconnectLockActivity;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKConnectStatus;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.server.Accounts;
import stub.server.BackendServer;

/** The app's IM connection as GGApplication starts it: a drop shows the lock screen until the link is back. */
@RunWith(AppTestRunner.class)
public class DisconnectLockTest {

    @After
    public void tearDown() {
        // Closes the IM link so that it does not carry into the next test.
        WKIM.getInstance().getConnectionManager().disconnect();
    }

    @Test
    public void aDroppedConnectionShowsTheLockScreenUntilItIsBack() throws Exception {
        BackendServer server = BackendServer.shared();
        Accounts.Account me = account();
        GGApplication app = (GGApplication) RuntimeEnvironment.getApplication();
        // Stores false, the value MainActivityTest shows that agreeing writes.
        WKSharedPreferencesUtil.getInstance().putBoolean(GGApplication.AGREEMENT_KEY, false);
        WKConfig.getInstance().setUid(me.uid);
        WKConfig.getInstance().setToken(me.token);
        WKConfig.getInstance().setImToken(me.imToken);
        // As MainActivity does when the user agrees.
        WKBaseApplication.getInstance().init(app.getPackageName(), app);
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        // Registered before the services start, so the sync-completed status cannot be missed; the
        // list is copy-on-write so callbacks from other threads can add to it while await reads.
        WKIM.getInstance().getConnectionManager().addOnConnectionStatusListener("test",
                (status, reasonCode) -> statuses.add(status));
        app.initializeServices();
        await(() -> statuses.contains(WKConnectStatus.SYNC_COMPLETED), Duration.ZERO, 15_000);

        // The server drops the connection of only this account.
        server.im.drop(me.uid);
        Intent[] lock = new Intent[1];
        // getNextStartedActivity removes one intent per call and other activities may start first,
        // so each round checks the next one and keeps a match; the array holds it because the
        // lambda cannot assign a local variable.
        await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && DisconnectLockActivity.class.getName().equals(next.getComponent().getClassName())) {
                lock[0] = next;
            }
            return lock[0] != null;
        }, Duration.ZERO, 15_000);
        assertTrue(lock[0].getLongExtra("startTimeMillis", 0) > 0);
        DisconnectLockActivity screen = Robolectric.buildActivity(DisconnectLockActivity.class, lock[0]).setup().get();
        // The lock screen finishing shows that it noticed the link coming back.
        await(screen::isFinishing, Duration.ZERO, 15_000);
    }
}
