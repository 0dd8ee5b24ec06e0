package com.chat.base.net;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.chat.base.config.WKConfig;
import com.chat.base.entity.UserInfoEntity;

import java.time.Duration;
import java.util.UUID;

import stub.server.Accounts;
import stub.server.BackendServer;

/** Shared by the network tests: a signed-in account, and waiting on the main looper. */
final class NetTestSupport {
    private NetTestSupport() {
    }

    /** Signs a new account in on the stand-in and in WKConfig (uid, token and user info). */
    static Accounts.Account signIn(BackendServer server) {
        Accounts.Account account = server.accounts.create("net" + UUID.randomUUID().toString().substring(0, 8), "pw123456");
        server.accounts.signIn(account, "");
        UserInfoEntity user = new UserInfoEntity();
        user.uid = account.uid;
        user.token = account.token;
        WKConfig.getInstance().setUid(account.uid);
        WKConfig.getInstance().setToken(account.token);
        WKConfig.getInstance().saveUserInfo(user);
        return account;
    }

    /** A condition that may throw (a throw counts as not yet). */
    interface Check {
        boolean holds() throws Exception;
    }

    private static boolean holds(Check check) {
        try {
            return check.holds();
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper, moving its clock by step each round, until done holds; fails after steps rounds. */
    static void await(Check done, Duration step, int steps) throws InterruptedException {
        for (int i = 0; i < steps && !holds(done); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(Math.min(50, step.toMillis()));
        }
        assertTrue("timed out", holds(done));
    }

    static void await(Check done) throws InterruptedException {
        await(done, Duration.ofMillis(20), 1500);
    }

    /** Runs the main looper for steps rounds of step, whatever happens. */
    static void run(Duration step, int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(Math.min(50, step.toMillis()));
        }
    }
}
