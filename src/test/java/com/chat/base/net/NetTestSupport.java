package com.chat.base.net;

import static com.elvirex.im.local.TestSupport.account;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.chat.base.config.WKConfig;
import com.chat.base.entity.UserInfoEntity;

import java.time.Duration;

import stub.server.Accounts;

/** Shared by the network tests: a signed-in account with its user info, and running the main looper a while. */
final class NetTestSupport {
    private NetTestSupport() {
    }

    /** Signs a new account in on the stand-in and in WKConfig (uid, token and user info). */
    static Accounts.Account signIn() {
        Accounts.Account account = account();
        UserInfoEntity user = new UserInfoEntity();
        user.uid = account.uid;
        user.token = account.token;
        WKConfig.getInstance().setUid(account.uid);
        WKConfig.getInstance().setToken(account.token);
        WKConfig.getInstance().saveUserInfo(user);
        return account;
    }

    /** Runs the main looper for steps rounds of step, whatever happens. */
    static void run(Duration step, int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(Math.min(50, step.toMillis()));
        }
    }
}
