/*
 * Launches MainActivity, moves the main looper's clock on so its delayed routing runs, and reads
 * the activity it started. The route depends on stored state: without the agreement flag the
 * dialog shows and nothing starts; with the flag false and no token it goes to login; with a token
 * and saved user info it goes to the profile screen or to the tabs, depending on whether a name is
 * set.
 */
package com.elvirex.im.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.chat.base.config.WKConfig;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.base.entity.UserInfoEntity;
import com.chat.login.ui.PerfectUserInfoActivity;
import com.chat.login.ui.WKLoginActivity;
import com.chat.uikit.TabActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's route: the agreement dialog first, then login, profile or the tabs by what is stored. */
@RunWith(AppTestRunner.class)
public class MainActivityTest {
    /**
     * The preference key that the agreement dialog writes; false means agreed.
     */
    private static final String AGREEMENT = "show_agreement_dialog_v2_20260906";

    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Moves the looper's clock on 2.6 s so that work MainActivity posts with a delay runs
        // before the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        return controller;
    }

    private static String nextStarted(MainActivity activity) {
        // Consumes the recorded intent, so a second call returns the next one or fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent.getComponent().getClassName();
    }

    @Test
    public void firstRunShowsTheAgreementAndAgreeingGoesToLogin() {
        MainActivity activity = launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_title),
                ((TextView) dialog.findViewById(R.id.titleTv)).getText().toString());
        // Nothing starts while the dialog waits for an answer.
        assertNull(shadowOf(activity).getNextStartedActivity());

        dialog.findViewById(R.id.agreeBtn).performClick();
        // Agreeing stores false and then goes to login.
        assertEquals(false, WKSharedPreferencesUtil.getInstance().getBoolean(AGREEMENT));
        assertEquals(WKLoginActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTokenGoesToLogin() {
        WKSharedPreferencesUtil.getInstance().putBoolean(AGREEMENT, false);
        MainActivity activity = launch().get();
        assertEquals(WKLoginActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tokenWithoutNameGoesToProfileAndWithNameToTabs() {
        WKSharedPreferencesUtil.getInstance().putBoolean(AGREEMENT, false);
        UserInfoEntity user = new UserInfoEntity();
        user.uid = "u1";
        WKConfig.getInstance().setUid("u1");
        WKConfig.getInstance().setToken("t1");
        WKConfig.getInstance().saveUserInfo(user);
        // A uid and token with user info but no name lead to the profile screen.
        assertEquals(PerfectUserInfoActivity.class.getName(), nextStarted(launch().get()));

        user.name = "Alice";
        WKConfig.getInstance().saveUserInfo(user);
        // The same user saved with a name leads a new launch to the tabs; each launch reads the
        // intents of its own activity.
        assertEquals(TabActivity.class.getName(), nextStarted(launch().get()));
    }
}
