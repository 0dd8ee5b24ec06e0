package com.chat.uikit.user;

import android.app.Activity;
import android.content.Intent;

import com.chat.base.config.WKConfig;
import com.chat.base.entity.UserInfoEntity;
import com.chat.uikit.WKUIKitApplication;
import com.elvirex.im.local.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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

    public Accounts.Account account() {
        Accounts.Account a = TestSupport.account();
        a.phone = "138" + (System.nanoTime() % 100_000_000L);
        return a;
    }

    /** Makes the app act as this account, with its user info stored. */
    public void signIn(Accounts.Account a) {
        TestSupport.signIn(a);
        UserInfoEntity info = new UserInfoEntity();
        info.uid = a.uid;
        info.username = a.username;
        info.phone = a.phone;
        info.zone = a.zone;
        info.setting = new UserInfoEntity.Setting();
        WKConfig.getInstance().saveUserInfo(info);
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
