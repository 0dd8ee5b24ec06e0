/*
 * Drives the login module's screens and LoginModel against a shared BackendServer and checks both
 * what the UI does and what the server recorded. Each test makes fresh accounts with random phone
 * numbers through account(). It then fills a screen with Robolectric (signInScreen, type, view,
 * clickText) or calls LoginModel directly (signIn), and waits with TestSupport.await for
 * asynchronous replies. setUp re-initialises the base and login applications, registers a counting
 * login menu and installs DeviceKeyStore; tearDown disconnects IM and uninstalls the store. The
 * token, IM token and user held in WKConfig are the main evidence of whether a session was opened.
 */
package com.chat.login;

import static com.elvirex.im.local.TestSupport.await;
import static com.elvirex.im.local.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chat.base.WKBaseApplication;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.LoginMenu;
import com.chat.base.entity.AccountRecordItem;
import com.chat.base.ui.components.BottomSheet;
import com.chat.login.databinding.ActLoginLayoutBinding;
import com.chat.login.service.LoginModel;
import com.chat.login.ui.DeviceAuthCodeActivity;
import com.chat.login.ui.DeviceAuthCodeDisplayActivity;
import com.chat.login.ui.DeviceQrLoginActivity;
import com.chat.login.ui.RegisterActivity;
import com.chat.login.ui.RegisterSuccessActivity;
import com.chat.login.ui.ResetLoginPwdActivity;
import com.chat.login.ui.ResetPasswordSuccessActivity;
import com.chat.login.ui.WKLoginActivity;
import com.elvirex.im.local.AppTestRunner;
import com.elvirex.im.local.GGApplication;
import com.elvirex.im.local.TestSupport;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorvevan.wukongim.WKIM;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import stub.device.DeviceKeyStore;
import stub.server.Accounts;
import stub.server.BackendServer;

/** Login and accounts against the backend stand-in: sign-in, register, device checks, reset, switching, 401. */
@RunWith(AppTestRunner.class)
public class LoginTest {
    /**
     * Taken from BackendServer.shared() in setUp, so accounts, codes and devices persist across
     * tests; that is why each test makes its own account with a random phone.
     */
    private BackendServer server;
    /**
     * Counts clicks on the login menu registered in setUp; tests expecting one successful sign-in
     * assert it equals 1, showing the login menus ran exactly once.
     */
    private final AtomicInteger menusRun = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.shared();
        Application app = RuntimeEnvironment.getApplication();
        WKBaseApplication.getInstance().init(app.getPackageName(), app);
        WKLoginApplication.getInstance().init(app);
        // Registers, under the login_menus category, a factory that makes a new LoginMenu on each
        // invocation, each bumping menusRun when clicked; this is how a test sees that sign-in ran
        // the menus.
        EndpointManager.getInstance().setMethod("test_tabs", "login_menus", o -> new LoginMenu(menusRun::incrementAndGet));
        // Installed here and removed in tearDown, so no test inherits a store installed by
        // another.
        DeviceKeyStore.install();
    }

    @After
    public void tearDown() {
        // Closes the IM connection a sign-in may have opened, so the next test starts
        // disconnected.
        WKIM.getInstance().getConnectionManager().disconnect();
        DeviceKeyStore.uninstall();
    }

    /**
     * Yields an 11-digit number from 13000000000 to 13999999998: nextInt(999_999_999) returns 0 to
     * 999999998, so a draw of 42 gives 13000000042. Numbers are not checked against the server, so
     * a repeat is possible but unlikely.
     */
    private static String unique() {
        return String.valueOf(13000000000L + new Random().nextInt(999_999_999));
    }

    /**
     * Creates the account on the server with a fresh phone as its username, then sets phone and
     * name on the returned object, because tests sign in with a.phone and compare server-side
     * fields such as token, imToken and uid.
     */
    private Accounts.Account account(String name, String password) {
        String phone = unique();
        Accounts.Account a = server.accounts.create(phone, password);
        a.phone = phone;
        a.name = name;
        return a;
    }

    /**
     * setup() takes the activity through create, start and resume before the fields are filled;
     * the checkbox is ticked before every click. The activity is returned so callers can await
     * isFinishing (accepted) or check that it stays open (refused).
     */
    private static WKLoginActivity signInScreen(String username, String password) {
        WKLoginActivity activity = Robolectric.buildActivity(WKLoginActivity.class).setup().get();
        ActLoginLayoutBinding b = ActLoginLayoutBinding.bind(activity.findViewById(R.id.mainView));
        b.phoneEt.setText(username);
        b.pwdEt.setText(password);
        b.checkbox.setChecked(true);
        b.loginBtn.performClick();
        return activity;
    }

    /**
     * getNextStartedActivity removes the intent it returns from the shadow's queue, so each call
     * yields the next start; a null fails the test with the message given.
     */
    private static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    /**
     * The return type is inferred from the caller, e.g. TextView status = view(...), so an id of
     * another view type fails with a ClassCastException at the assignment.
     */
    private static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps the row that shows the text (the nearest view with a click listener). */
    private static boolean clickText(View view, String text) {
        // Matches only whole text, via contentEquals. On a hit it climbs parents until one has a
        // click listener, since the label itself may not be clickable. If no ancestor has one,
        // performClick on the topmost view returns false and the search goes on.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
            return view.performClick();
        }
        // Depth-first over children in order, stopping at the first tap that reports a handled
        // click.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void signInWrongShowsErrorAndStaysThenRightRunsLoginMenus() throws Exception {
        Accounts.Account a = account("Alice", "secret123");
        WKLoginActivity wrong = signInScreen(a.phone, "wrong-pass");
        // The wrong password must produce exactly this toast text; await polls until it is the
        // latest toast.
        await(() -> "用户名或密码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(wrong.isFinishing());
        // String.valueOf maps a null token to "null", which replace removes, so both a null and an
        // empty token pass: no session was stored.
        assertEquals("", String.valueOf(WKConfig.getInstance().getToken()).replace("null", ""));

        WKLoginActivity right = signInScreen(a.phone, "secret123");
        // Finishing is the sign of acceptance; the stored tokens and uid must then equal the ones
        // the server issued for this account.
        await(right::isFinishing);
        assertEquals(a.token, WKConfig.getInstance().getToken());
        assertEquals(a.imToken, WKConfig.getInstance().getImToken());
        assertEquals(a.uid, WKConfig.getInstance().getUserInfo().uid);
        assertEquals(1, menusRun.get());
    }

    @Test
    public void registerIsRefusedWhileThePolicySaysNoThenAccepted() throws Exception {
        String phone = unique();
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.phoneEt, phone);
        type(activity, R.id.pwdEt, "password1");
        type(activity, R.id.inviteCodeEt, "INVITE");
        view(activity, R.id.getVCodeBtn).performClick();
        // Waits until the server has recorded the registration code for this phone, then types
        // that code.
        await(() -> server.login.lastCode("register", phone) != null);
        type(activity, R.id.verfiEt, server.login.lastCode("register", phone));
        // Not agreed yet: the policy refuses, and no account is made.
        assertFalse(view(activity, R.id.registerBtn).isEnabled());
        view(activity, R.id.registerBtn).performClick();
        // Gives any request from the refused click time to reach the server before checking that
        // no account exists.
        Thread.sleep(200);
        assertEquals(null, server.accounts.byUsername(phone));

        // Ticking the agreement box enables the button; only then does the click create the
        // account and finish the screen.
        view(activity, R.id.authCheckBox).performClick();
        assertTrue(view(activity, R.id.registerBtn).isEnabled());
        view(activity, R.id.registerBtn).performClick();
        await(activity::isFinishing);
        Intent success = nextStarted(activity);
        assertEquals(RegisterSuccessActivity.class.getName(), success.getComponent().getClassName());
        Accounts.Account made = server.accounts.byUsername(phone);
        // The success screen receives the account's shortNo as link_number, and the new token is
        // stored, so registering also signs in.
        assertEquals(made.shortNo, success.getStringExtra("link_number"));
        assertEquals(made.token, WKConfig.getInstance().getToken());
    }

    @Test
    public void newDeviceIsHeldUntilTheCodeFromTheSignedInDeviceIsEntered() throws Exception {
        Accounts.Account a = account("Bob", "secret123");
        // Giving the account an existing device makes this sign-in come from a new device that
        // needs confirming.
        a.devices.add("bobs-phone");
        WKLoginActivity login = signInScreen(a.phone, "secret123");
        // The held sign-in shows a BottomSheet of check options and stores no token yet.
        await(() -> ShadowDialog.getLatestDialog() instanceof BottomSheet);
        assertEquals("", String.valueOf(WKConfig.getInstance().getToken()).replace("null", ""));
        // Picks the confirm-by-code option by its label; this must start DeviceAuthCodeActivity
        // carrying the account's uid.
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                login.getString(R.string.device_check_by_code)));
        Intent check = nextStarted(login);
        assertEquals(DeviceAuthCodeActivity.class.getName(), check.getComponent().getClassName());
        assertEquals(a.uid, check.getStringExtra("uid"));

        DeviceAuthCodeActivity screen = Robolectric.buildActivity(DeviceAuthCodeActivity.class, check).setup().get();
        // Opening the screen makes the server issue a device code for this uid; the test reads it
        // from the server.
        await(() -> server.login.lastCode("device", a.uid) != null);
        String code = server.login.lastCode("device", a.uid);
        // The signed-in device shows the code that the server commands it to.
        WKIM.getInstance().getCMDManager().handleCMD("device_auth_code", new JSONObject()
                .put("code", code).put("device_id", "bobs-phone").put("expires_at", System.currentTimeMillis() / 1000 + 300));
        // expires_at is in Unix seconds, 300 ahead (currentTimeMillis/1000 + 300). idle() runs
        // queued main-looper work so the command's handler starts DeviceAuthCodeDisplayActivity
        // from the application, and its code extra must equal the issued one.
        idle();
        Intent display = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DeviceAuthCodeDisplayActivity.class.getName(), display.getComponent().getClassName());
        assertEquals(code, display.getStringExtra("code"));

        // Entering that code on the new device completes the sign-in: the token is stored and the
        // server lists this device's id among the account's devices.
        type(screen, R.id.codeEt, code);
        view(screen, R.id.sureBtn).performClick();
        await(screen::isFinishing);
        assertEquals(a.token, WKConfig.getInstance().getToken());
        assertTrue(a.devices.contains(LoginModel.getDeviceId()));
    }

    @Test
    public void qrLoginGoesThroughScannedToAuthed() throws Exception {
        Accounts.Account a = account("Carol", "secret123");
        // Signing the account in on another device first gives it a session that can scan and
        // grant the QR.
        server.accounts.signIn(a, "carols-phone");
        DeviceQrLoginActivity screen = Robolectric.buildActivity(DeviceQrLoginActivity.class,
                new Intent().putExtra("uid", a.uid)).setup().get();
        TextView status = view(screen, R.id.qrStatusTv);
        // Waits until the screen shows the waiting status, by which time the QR image is drawn.
        await(() -> screen.getString(R.string.device_qr_waiting).contentEquals(status.getText()));
        // The signed-in device reads the QR from the image and scans, then grants.
        Bitmap bitmap = ((BitmapDrawable) ((android.widget.ImageView) view(screen, R.id.qrIv)).getDrawable()).getBitmap();
        // One int per pixel; getPixels uses the bitmap width as stride, so the rows pack without
        // gaps.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText(); // the image is the code alone, as generated
        // Keeps the text after the last slash as the login uuid, e.g. .../abc123 gives abc123;
        // with no slash, lastIndexOf gives -1 and the whole text is used.
        String uuid = text.substring(text.lastIndexOf('/') + 1);
        server.login.scan(a, uuid);
        // The screen polls the server every 500 ms: the looper's clock runs along with real time.
        await(() -> screen.getString(R.string.device_qr_scanned).contentEquals(status.getText()), Duration.ofMillis(20), 10_000);
        // Granting only after the scanned status is seen makes the screen pass through waiting,
        // scanned and authed in that order; it finishes once it sees the grant.
        server.login.grant(a, uuid);
        await(screen::isFinishing, Duration.ofMillis(20), 10_000);
        assertEquals(a.token, WKConfig.getInstance().getToken());
        assertEquals(1, menusRun.get());
    }

    @Test
    public void resetSetsTheNewPassword() throws Exception {
        Accounts.Account a = account("Dan", "oldpass123");
        ResetLoginPwdActivity screen = Robolectric.buildActivity(ResetLoginPwdActivity.class).setup().get();
        // The reset form takes the phone in nameEt and a code that the server records under reset
        // for that phone.
        type(screen, R.id.nameEt, a.phone);
        view(screen, R.id.getVerCodeBtn).performClick();
        await(() -> server.login.lastCode("reset", a.phone) != null);
        type(screen, R.id.verfiEt, server.login.lastCode("reset", a.phone));
        type(screen, R.id.pwdEt, "newpass123");
        type(screen, R.id.confirmPwdEt, "newpass123");
        view(screen, R.id.sureBtn).performClick();
        await(screen::isFinishing);
        assertEquals(ResetPasswordSuccessActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        // Checked on the server's account object, so the new password was stored there, not only
        // accepted by the screen.
        assertTrue(a.passwordIs("newpass123"));
    }

    /**
     * Calls LoginModel directly with country code 0086, skipping the screen. The callback's code
     * goes into done and the helper waits for 200, so a refused sign-in never satisfies the wait.
     */
    private void signIn(Accounts.Account a, String password) throws InterruptedException {
        AtomicInteger done = new AtomicInteger();
        LoginModel.getInstance().login(a.phone, password, "0086", (code, msg, user) -> done.set(code));
        await(() -> done.get() == 200);
    }

    @Test
    public void switchToAnAddedAccountAndBackWithoutSigningIn() throws Exception {
        Accounts.Account first = account("Eve", "secret123");
        Accounts.Account second = account("Frank", "secret123");
        signIn(first, "secret123");
        // Asks to add another account; this starts WKLoginActivity from the application, as
        // checked next.
        EndpointManager.getInstance().invoke("add_account_login", null);
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WKLoginActivity.class.getName(), login.getComponent().getClassName());
        signIn(second, "secret123");
        // Kept before switching, so the end can show that the server issued no new tokens.
        String firstToken = first.token, secondToken = second.token;

        for (Accounts.Account to : new Accounts.Account[]{first, second}) {
            AccountRecordItem record = null;
            // Takes the login-history entry whose uid matches; if several match the last wins, and
            // if none match null is passed on.
            for (AccountRecordItem item : WKConfig.getInstance().getLoginHistoryAccount()) {
                if (item.uid.equals(to.uid)) record = item;
            }
            // Switching must load that account's uid, token and imToken from the stored record;
            // going to the first account and then back to the second covers both directions.
            EndpointManager.getInstance().invoke("change_account_session", record);
            assertEquals(to.uid, WKConfig.getInstance().getUid());
            assertEquals(to.token, WKConfig.getInstance().getToken());
            assertEquals(to.imToken, WKConfig.getInstance().getImToken());
        }
        // No new sign-in happened: the server's tokens are the ones first issued.
        assertEquals(firstToken, first.token);
        assertEquals(secondToken, second.token);
    }

    @Test
    public void afterSwitchingToAStoredAccountItsMessagesArriveAndTheOthersDoNot() throws Exception {
        Accounts.Account first = account("Hal", "secret123");
        Accounts.Account second = account("Ivy", "secret123");
        ((GGApplication) RuntimeEnvironment.getApplication()).initializeServices();
        // Services were started just above, before any sign-in, unlike in the switch test.
        signIn(first, "secret123");
        EndpointManager.getInstance().invoke("add_account_login", null);
        signIn(second, "secret123");
        // Runs every registered login menu, the step a successful sign-in screen performs, while
        // the second account is active.
        for (LoginMenu menu : EndpointManager.getInstance().<LoginMenu>invokes("login_menus", null)) menu.iMenuClick.onClick();

        // Switches to the first account's stored record.
        for (AccountRecordItem item : WKConfig.getInstance().getLoginHistoryAccount()) {
            if (item.uid.equals(first.uid)) EndpointManager.getInstance().invoke("change_account_session", item);
        }
        // A fresh peer account messages both; each message is looked up by its client message
        // number, the text plus "-" plus the peer's uid.
        try (TestSupport.Peer peer = new TestSupport.Peer(TestSupport.account())) {
            // The message to the second account is sent first, so by the time the first account's
            // message is stored the earlier one has had its chance; its absence shows the inactive
            // account's message is not stored.
            peer.send(second.uid, "to-second");
            peer.send(first.uid, "to-first");
            await(() -> WKIM.getInstance().getMsgManager().getWithClientMsgNO("to-first-" + peer.uid) != null);
            assertNull(WKIM.getInstance().getMsgManager().getWithClientMsgNO("to-second-" + peer.uid));
        }
    }

    @Test
    public void a401EndsTheSessionAndStartsTheLauncher() throws Exception {
        Accounts.Account a = account("Gina", "secret123");
        signIn(a, "secret123");
        // Removing the device this sign-in registered invalidates the session on the server, so
        // the next request is answered with 401.
        server.accounts.removeDevice(a, a.devices.iterator().next());
        AtomicInteger answered = new AtomicInteger();
        // Any authenticated request would do; updateName is used, and its callback records the
        // code it gets.
        LoginModel.getInstance().updateName("Gina2", (code, msg) -> answered.set(code));
        // A cleared token is the sign that the 401 ended the session; the app then starts its
        // launcher activity.
        await(() -> String.valueOf(WKConfig.getInstance().getToken()).replace("null", "").isEmpty());
        Intent launcher = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.elvirex.im.local.MainActivity", launcher.getComponent().getClassName());
        // The update's callback never set a non-zero code: the 401 path ends the session rather
        // than reporting back.
        assertEquals(0, answered.get());
    }
}
