package com.chat.uikit.user;

import android.app.Activity;
import android.content.Intent;

import com.chat.login.service.LoginModel;
import com.chat.uikit.WKUIKitApplication;
import com.elvirex.im.local.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import stub.server.Accounts;
import stub.server.BackendServer;

/** A signed-in account of the backend stand-in, and the user screens opened as a user would. */
public final class UserTestSupport {
    public static final String PWD = "secret123";
    public final BackendServer server;
    public final Accounts.Account me;

    public UserTestSupport() throws Exception {
        server = BackendServer.shared();
        WKUIKitApplication.getInstance().init(RuntimeEnvironment.getApplication());
        me = account();
        signIn(me);
    }

    /** A new account, signed in on this phone before (so a sign-in here needs no device check). */
    public Accounts.Account account() {
        Accounts.Account a = server.accounts.create("u" + System.nanoTime(), PWD);
        a.phone = "138" + (System.nanoTime() % 100_000_000L);
        server.accounts.signIn(a, LoginModel.getDeviceId());
        return a;
    }

    /** Signs this account in on the app with its password, as the login screen does; the server's answer is stored. */
    public void signIn(Accounts.Account a) throws InterruptedException {
        AtomicInteger code = new AtomicInteger();
        LoginModel.getInstance().login(a.username, PWD, a.zone, (c, msg, user) -> code.set(c));
        TestSupport.await(() -> code.get() == 200);
        TestSupport.signIn(a);
    }

    public static <T extends Activity> T open(Class<T> screen) {
        return open(new Intent(RuntimeEnvironment.getApplication(), screen), screen);
    }

    public static <T extends Activity> T open(Intent intent, Class<T> screen) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
