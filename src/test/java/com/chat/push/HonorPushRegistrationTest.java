/*
 * Checks that push registration, on a phone set up with the vendor manufacturer and an app id,
 * sends no push token to the server under either value of the agreement preference. setUp builds a
 * signed-in user via UserTestSupport, sets the build manufacturer, loads the push keys, sets an
 * app id, and cancels any earlier registration so start() runs afresh.
 */
package com.chat.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.uikit.user.UserTestSupport;
import com.elvirex.im.local.AppTestRunner;
import com.elvirex.im.local.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Honor push registration on an Honor phone with an app id: its agreement gate and a phone without the service. */
@RunWith(AppTestRunner.class)
public class HonorPushRegistrationTest {
    private UserTestSupport support;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        support = new UserTestSupport();
        ShadowBuild.setManufacturer("HONOR");
        PushKeys.load(app);
        PushKeys.honorAppID = "104000001";
        HonorPushRegistration.cancel();
    }

    @Test
    public void skippedBeforeTheAgreementAndOnAPhoneWithoutTheService() throws Exception {
        WKSharedPreferencesUtil.getInstance().putBoolean("show_agreement_dialog_v2_20260906", true);
        // With the preference true, start reports true, yet after the looper runs no token reaches
        // the server for this user.
        assertTrue(HonorPushRegistration.start(app));
        TestSupport.idle();
        assertNull(support.server.user.pushTokens.get(support.me.uid));

        WKSharedPreferencesUtil.getInstance().putBoolean("show_agreement_dialog_v2_20260906", false);
        // With the preference false, start returns false and again no token is stored.
        assertFalse(HonorPushRegistration.start(app));
        TestSupport.idle();
        assertNull(support.server.user.pushTokens.get(support.me.uid));
    }
}
