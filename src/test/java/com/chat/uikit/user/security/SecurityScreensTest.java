/*
 * Each test gets a fresh UserTestSupport in setUp, so it runs as a newly created account that
 * signed in through LoginModel. It opens one security screen, fills it in as a user would, and
 * checks the outcome on the screen and on the server's Account record (settings map, password
 * checks, devices). Screens reach the server asynchronously and report on the main looper, so
 * results are read inside await. The biometric test calls DreamAccountModel directly. The
 * screen-lock test drives activity lifecycles and the main looper's clock to measure the lock
 * delay.
 */
package com.chat.uikit.user.security;

import static com.chat.uikit.user.UserTestSupport.PWD;
import static com.chat.uikit.user.UserTestSupport.open;
import static com.chat.uikit.user.UserTestSupport.toast;
import static com.elvirex.im.local.TestSupport.await;
import static com.elvirex.im.local.TestSupport.find;
import static com.elvirex.im.local.TestSupport.idle;
import static com.elvirex.im.local.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.config.WKConfig;
import com.chat.base.ui.components.BottomSheetCell;
import com.chat.base.utils.WKCommonUtils;
import com.chat.uikit.R;
import com.chat.uikit.user.UserTestSupport;
import com.chat.uikit.user.service.DreamAccountModel;
import com.elvirex.im.local.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** The security settings' screens against the backend stand-in. */
@RunWith(AppTestRunner.class)
public class SecurityScreensTest {
    /**
     * Reassigned before every test, so no account or setting carries over between tests.
     */
    private UserTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new UserTestSupport();
    }

    @Test
    public void securitySwitchReachesTheAccount() throws Exception {
        MySecuritySettingActivity screen = open(MySecuritySettingActivity.class);
        View phone = screen.findViewById(R.id.phoneSwitch);
        // The switch is pressed before the click, as a touch would be.
        phone.setPressed(true);
        phone.performClick();
        // equals on Integer.valueOf(1) gives false instead of a null unboxing while the setting is
        // still missing.
        await(() -> Integer.valueOf(1).equals(support.me.settings.get("search_by_phone")));
    }

    @Test
    public void loginPasswordChangesOnlyWithTheRightCurrentOne() throws Exception {
        LoginPwdManageActivity screen = open(LoginPwdManageActivity.class);
        View sure = screen.findViewById(R.id.sureBtn);
        type(screen, R.id.currentPwdEt, "wrong-one");
        type(screen, R.id.newPwdEt, "newsecret1");
        type(screen, R.id.confirmPwdEt, "newsecret1");
        // The confirm button is awaited because it only becomes usable once all three fields are
        // filled.
        await(sure::isEnabled);
        sure.performClick();
        // Waits for the button to be enabled again and for the wrong-current-password toast; the
        // server's password must still be the original.
        await(() -> sure.isEnabled() && "当前密码错误".equals(toast()));
        assertTrue(support.me.passwordIs(PWD));

        // Only the current password is retyped; the new and confirm fields keep "newsecret1".
        type(screen, R.id.currentPwdEt, PWD);
        sure.performClick();
        // The success layout becoming visible marks that the change completed.
        await(() -> screen.findViewById(R.id.successLayout).getVisibility() == View.VISIBLE);
        assertTrue(support.me.passwordIs("newsecret1"));
    }

    @Test
    public void chatPasswordIsSetWithTheLoginPassword() throws Exception {
        ChatPwdSetActivity screen = open(ChatPwdSetActivity.class);
        type(screen, R.id.chatPwdEt, "1234");
        type(screen, R.id.chatPwdEtConfirm, "1234");
        type(screen, R.id.loginPwdEt, PWD);
        screen.findViewById(R.id.submitBtn).performClick();
        await(screen::isFinishing);
        // The expected value is the digest of the PIN followed by the uid, so the same PIN gives
        // different values for different accounts. The server and the app's cached user info must
        // both hold it.
        String digest = WKCommonUtils.digest("1234" + support.me.uid);
        assertEquals(digest, support.me.settings.get("chat_pwd"));
        assertEquals(digest, WKConfig.getInstance().getUserInfo().chat_pwd);
    }

    @Test
    public void payPasswordIsResetThroughItsCode() throws Exception {
        PayPwdManageActivity screen = open(PayPwdManageActivity.class);
        screen.findViewById(R.id.sendCodeBtn).performClick();
        // The send button makes the server issue a code under "paypwd" for this uid, and lastCode
        // stays null until it has.
        await(() -> support.server.user.lastCode("paypwd", support.me.uid) != null);
        // The code is read back from the server and typed in, as a user would copy it from a
        // message.
        type(screen, R.id.smsCodeEt, support.server.user.lastCode("paypwd", support.me.uid));
        type(screen, R.id.newPwdEt, "135790");
        type(screen, R.id.confirmPwdEt, "135790");
        screen.findViewById(R.id.sureBtn).performClick();
        await(screen::isFinishing);
        assertTrue(support.me.payPasswordIs("135790"));
    }

    @Test
    public void aLoggedDeviceIsDeleted() throws Exception {
        // A second device is added on the server before the screen loads, so the list is expected
        // to hold 2 rows: this phone first, then "old-phone".
        support.me.devices.add("old-phone");
        LoggedDevicesManagerActivity screen = open(LoggedDevicesManagerActivity.class);
        RecyclerView devices = screen.findViewById(R.id.recyclerView);
        await(() -> devices.getAdapter() != null && devices.getAdapter().getItemCount() == 2);
        View mine = devices.findViewHolderForAdapterPosition(0).itemView;
        // This phone's row shows the platform's manufacturer and model.
        assertEquals(Build.MANUFACTURER, text(mine, R.id.nameTv));
        assertEquals(Build.MODEL, text(mine, R.id.descTv));
        // Tapping the other row opens a confirm dialog, and its positive button deletes that
        // device on the server.
        devices.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> devices.getAdapter().getItemCount() == 1);
        assertFalse(support.me.devices.contains("old-phone"));
    }

    @Test
    public void accountCancellationIsRefusedWithAWrongPassword() throws Exception {
        AccountCancellationActivity screen = open(AccountCancellationActivity.class);
        ((android.widget.CheckBox) screen.findViewById(R.id.checkbox)).setChecked(true);
        // The checkbox has to be ticked before this button leads to the confirm dialog, which is
        // an androidx AlertDialog.
        screen.findViewById(R.id.cancellationBtn).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With a zero step and a condition that always holds, await runs the looper once, so the
        // password dialog is shown before getLatestDialog reads it.
        await(() -> true);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        find(input.getWindow().getDecorView(), EditText.class).setText("not-my-password");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "登录密码错误".equals(toast()));
        // After the refusal the account must still exist on the server.
        assertNotNull(support.server.accounts.byUid(support.me.uid));
    }

    @Test
    public void biometricEnrolmentIsRefusedOnAWrongPassword() throws Exception {
        AtomicReference<Integer> result = new AtomicReference<>();
        DreamAccountModel.getInstance().verifyLoginPasswordForBiometric("wrong", (code, msg, token) -> result.set(code));
        await(() -> result.get() != null);
        assertEquals(400, (int) result.get());
        // Cleared between calls so that the second wait cannot pass on the first call's answer; a
        // wrong password gives 400 and the right one 200.
        result.set(null);
        DreamAccountModel.getInstance().verifyLoginPasswordForBiometric(PWD, (code, msg, token) -> result.set(code));
        await(() -> result.get() != null);
        assertEquals(200, (int) result.get());
    }

    @Test
    public void aSetScreenLockCoversTheAppOnReturnAfterItsLockTimeUntilTheRightPassword() throws Exception {
        ActivityController<ScreenLockPwdActivity> set = Robolectric.buildActivity(ScreenLockPwdActivity.class).setup();
        EditText digits = find(set.get().getWindow().getDecorView(), EditText.class);
        // The first entry sets the digits; after idle lets the screen move to its confirm step,
        // the same digits entered again finish it.
        digits.setText("135790");
        idle();
        digits.setText("135790");
        assertTrue(set.get().isFinishing());
        // A second instance with extra "type" 3 shows the lock-time settings; the setting instance
        // is then taken through pause, stop and destroy.
        ActivityController<ScreenLockPwdActivity> app = Robolectric.buildActivity(ScreenLockPwdActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScreenLockPwdActivity.class).putExtra("type", 3)).setup();
        set.pause().stop().destroy();
        app.get().findViewById(R.id.chooseTimeLayout).performClick();
        ((ViewGroup) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), BottomSheetCell.class).getParent()).getChildAt(2).performClick();
        assertEquals("1分钟后", ((TextView) app.get().findViewById(R.id.lockTimeTv)).getText().toString());

        app.pause().stop();
        // 50 s in the background is less than the chosen lock time, so returning starts nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        app.restart();
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        app.stop();
        // After 61 s the return starts the lock screen, and its intent is replayed into a real
        // ScreenLockPwdActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        app.restart();
        ScreenLockPwdActivity lock = Robolectric.buildActivity(ScreenLockPwdActivity.class, shadowOf(app.get()).getNextStartedActivity()).setup().get();
        // Back does not close the lock: the screen is still not finishing after a wrong entry.
        lock.onBackPressed();
        EditText pwd = find(lock.getWindow().getDecorView(), EditText.class);
        // One wrong digit gives the wrong-lock-password toast; the right digits finish the screen
        // at once, without a wait.
        pwd.setText("135791");
        await(() -> "锁屏密码错误".equals(toast()));
        assertFalse(lock.isFinishing());
        pwd.setText("135790");
        assertTrue(lock.isFinishing());
    }

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
