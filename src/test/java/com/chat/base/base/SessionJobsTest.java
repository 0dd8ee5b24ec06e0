/*
 * Checks BaseObserver's handling of 401 and 403 answers, the account status check, and the
 * per-user business grant store, using real requests to the backend server. Each test creates its
 * own account and device session and stores the uid and token in WKConfig. ProbeModel sends a
 * status request through the shared Retrofit with either the stored token or an explicit one.
 * request() waits on the model's latch and then drains the main looper to read what the listener
 * heard. A logout shows as an emptied token and a started MainActivity.
 */
package com.chat.base.base;

import static com.elvirex.im.local.TestSupport.await;
import static com.elvirex.im.local.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.chat.base.WKBaseApplication;
import com.chat.base.app.BusinessAuthorizationStore;
import com.chat.base.config.AccountStatusGate;
import com.chat.base.config.WKConfig;
import com.chat.base.net.AccountStatusCheck;
import com.chat.base.net.IRequestResultListener;
import com.elvirex.im.local.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.GET;
import retrofit2.http.Header;
import stub.server.Accounts;
import stub.server.BackendServer;

/** BaseObserver's 401/403 rules and the account status check through real requests, and the business grants. */
@RunWith(AppTestRunner.class)
public class SessionJobsTest {
    /**
     * Both methods hit the same endpoint: the one without arguments relies on whatever token the
     * shared client adds, and the other sends the given token in the token header.
     */
    interface Probe {
        @GET("user/account/status")
        Observable<AccountStatusCheck.Status> status();

        @GET("user/account/status")
        Observable<AccountStatusCheck.Status> status(@Header("token") String token);
    }

    /** A model as the areas write them: a service on the shared Retrofit, called through request. */
    static class ProbeModel extends WKBaseModel {
        /** Counted down once the answer is queued for the main thread. */
        final CountDownLatch answered = new CountDownLatch(1);

        void status(String token, IRequestResultListener<AccountStatusCheck.Status> listener) {
            Probe probe = createService(Probe.class);
            // doAfterTerminate counts down on both success and error, so an answer that came back
            // never makes request() wait the full five seconds.
            request((token == null ? probe.status() : probe.status(token)).doAfterTerminate(answered::countDown), listener);
        }
    }

    private BackendServer server;
    private Application app;
    private Accounts.Account account;

    @Before
    public void signIn() throws Exception {
        server = BackendServer.shared();
        app = RuntimeEnvironment.getApplication();
        WKBaseApplication.getInstance().init(app.getPackageName(), app);
        // nanoTime gives each test its own account on the shared server.
        account = server.accounts.create("base" + System.nanoTime(), "secret123");
        server.accounts.signIn(account, "phone");
        WKConfig.getInstance().setUid(account.uid);
        WKConfig.getInstance().setToken(account.token);
    }

    /** Sends the request and runs its answer on the main thread; the listener's outcome, null if it heard none. */
    private String request(String token) throws InterruptedException {
        // Runs leftover main-thread work first, so it cannot land in this request's outcome.
        idle();
        AtomicReference<String> outcome = new AtomicReference<>();
        ProbeModel model = new ProbeModel();
        model.status(token, new IRequestResultListener<>() {
            public void onSuccess(AccountStatusCheck.Status result) { outcome.set("ok " + result.uid); }
            public void onFail(int code, String msg) { outcome.set("fail " + code); }
        });
        // The latch only shows that the response was handled; the idle after it runs the listener
        // callback that was queued for the main thread.
        assertTrue("no answer", model.answered.await(5, TimeUnit.SECONDS));
        idle();
        return outcome.get();
    }

    private String launched() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static String token() {
        // String.valueOf turns a null token into "null", which replace removes, so a missing token
        // reads as "" just like an empty one.
        return String.valueOf(WKConfig.getInstance().getToken()).replace("null", "");
    }

    @Test
    public void a401WithAStaleTokenIsIgnoredAndWithTheCurrentOneLogsOut() throws Exception {
        assertEquals("ok " + account.uid, request(null));
        String stale = account.token;
        // Signing in again on the same device issues a new token, which makes the saved one stale.
        server.accounts.signIn(account, "phone");
        WKConfig.getInstance().setToken(account.token);
        // The 401 for the stale token reaches no listener, keeps the current token and starts no
        // screen.
        assertNull(request(stale));
        assertEquals(account.token, token());
        assertNull(launched());

        // Removing the device invalidates the current token, so this 401 does log out.
        server.accounts.removeDevice(account, "phone");
        assertNull(request(null));
        assertEquals("", token());
        assertEquals("com.elvirex.im.local.MainActivity", launched());
    }

    @Test
    public void a403BannedClearsTheBusinessGrantsAndLogsOut() throws Exception {
        BusinessAuthorizationStore.remember("app1");
        // A banned account makes the status request answer 403.
        account.banned = true;
        assertNull(request(null));
        assertEquals("", token());
        assertEquals("com.elvirex.im.local.MainActivity", launched());
        // Grants are looked up per uid, so the uid is set back before checking that this user's
        // grant was cleared.
        WKConfig.getInstance().setUid(account.uid);
        assertFalse(BusinessAuthorizationStore.isRemembered("app1"));
    }

    private AccountStatusGate.Decision check(AccountStatusCheck check) throws InterruptedException {
        AtomicReference<AccountStatusGate.Decision> decision = new AtomicReference<>();
        // start reports its decision through the callback; await polls until one arrives.
        check.start(decision::set);
        await(() -> decision.get() != null);
        return decision.get();
    }

    @Test
    public void accountStatusCheckAllowsThenLogsOutABannedAccountButNeverANewerSession() throws Exception {
        BusinessAuthorizationStore.remember("app1");
        // Created while the first token is current, so it stays tied to that session.
        AccountStatusCheck earlier = new AccountStatusCheck();
        assertEquals(AccountStatusGate.Decision.ALLOW, check(earlier));

        server.accounts.signIn(account, "phone");
        WKConfig.getInstance().setToken(account.token);
        account.banned = true;
        // The earlier session's check neither asks nor ends the newer one.
        assertEquals(AccountStatusGate.Decision.STALE, check(earlier));
        // logout from the stale check leaves the current token and the grants untouched.
        earlier.logout();
        assertEquals(account.token, token());
        assertTrue(BusinessAuthorizationStore.isRemembered("app1"));

        AccountStatusCheck now = new AccountStatusCheck();
        assertEquals(AccountStatusGate.Decision.LOGOUT, check(now));
        now.logout();
        assertEquals("", token());
        assertEquals("com.elvirex.im.local.MainActivity", launched());
        WKConfig.getInstance().setUid(account.uid);
        assertFalse(BusinessAuthorizationStore.isRemembered("app1"));
    }

    @Test
    public void businessGrantsAreKeptPerUser() {
        BusinessAuthorizationStore.remember("app1");
        BusinessAuthorizationStore.remember("app2");
        // Under another uid app1 is not remembered, because grants are kept per uid.
        WKConfig.getInstance().setUid("other" + account.uid);
        assertFalse(BusinessAuthorizationStore.isRemembered("app1"));
        BusinessAuthorizationStore.remember("app1");
        // Clears only the other uid's grants; app1 for the real uid is still remembered after
        // switching back.
        BusinessAuthorizationStore.clearForUid("other" + account.uid);
        assertFalse(BusinessAuthorizationStore.isRemembered("app1"));

        WKConfig.getInstance().setUid(account.uid);
        BusinessAuthorizationStore.forget("app2");
        assertTrue(BusinessAuthorizationStore.isRemembered("app1"));
        assertFalse(BusinessAuthorizationStore.isRemembered("app2"));
        WKConfig.getInstance().setUid("");
        // With an empty uid no grant counts as remembered.
        assertFalse(BusinessAuthorizationStore.isRemembered("app1"));
    }
}
