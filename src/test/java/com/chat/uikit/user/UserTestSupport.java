package com.chat.uikit.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.chat.base.config.WKConfig;
import com.chat.base.entity.UserInfoEntity;
import com.chat.uikit.WKUIKitApplication;
import com.lorvevan.wukongim.WKIM;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stub.server.Accounts;
import stub.server.BackendServer;

/** A signed-in account of the backend stand-in, and the user screens opened and awaited as a user would. */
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
        Accounts.Account a = server.accounts.create("u" + System.nanoTime(), PWD);
        a.phone = "138" + (System.nanoTime() % 100_000_000L);
        server.accounts.signIn(a, "device-" + a.uid);
        return a;
    }

    /** Makes the app act as this account, with its user info stored. */
    public void signIn(Accounts.Account a) {
        WKConfig.getInstance().setUid(a.uid);
        WKConfig.getInstance().setToken(a.token);
        WKConfig.getInstance().setImToken(a.imToken);
        WKIM.getInstance().init(RuntimeEnvironment.getApplication(), a.uid, a.imToken);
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

    public static <T extends android.view.View> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met within 10 s");
    }
}
