/*
 * Drives WKWebViewActivity against the backend server without a real page. The page's side of the
 * JS bridge is played by pulling handlers out of BridgeWebView's private map and calling them
 * directly. Page loads are played by calling the WebViewClient's start and finish callbacks. The
 * tests cover the title menu's copy and refresh, origin checks on the bridge, third-party
 * authorization ending in a code the server records, the single use of the short-drama entry
 * token, and the player refusing commands without a valid licence.
 */
package com.chat.base.act;

import static com.elvirex.im.local.TestSupport.account;
import static com.elvirex.im.local.TestSupport.await;
import static com.elvirex.im.local.TestSupport.idle;
import static com.elvirex.im.local.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.chat.base.R;
import com.chat.base.player.AliyunPlayerRuntime;
import com.chat.base.player.ShortDramaEntryGate;
import com.chat.base.player.ShortDramaPlayerBridge;
import com.chat.base.player.ShortDramaPlayerTransport;
import com.chat.login.ui.RegisterActivity;
import com.elvirex.im.local.AppTestRunner;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import stub.server.Accounts;
import stub.server.BackendServer;
import stub.server.WebApi;

/** The in-app web container against the backend stand-in; the page's side of the JS bridge is played by the test. */
@RunWith(AppTestRunner.class)
public class WebContainerTest {
    /**
     * Entry page for the bridge tests; openLoaded reports a finished load of it before any handler
     * is called.
     */
    private static final String PAGE = "https://partner.example/app/";
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private Accounts.Account me;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.shared();
        me = account();
        signIn(me);
    }

    private static BridgeWebView web(WKWebViewActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * setup runs create, start and resume, so the view and its bridge handlers exist when this
     * returns.
     */
    private static WKWebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(WKWebViewActivity.class, intent).setup().get();
    }

    private static WKWebViewActivity openLoaded(String url) {
        WKWebViewActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), WKWebViewActivity.class).putExtra("url", url));
        WebView web = web(activity);
        // The WebViewClient callbacks are called by hand so the container sees this URL start and
        // finish loading.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return activity;
    }

    /** A page's call of a native handler, as BridgeWebView dispatches it; the answer stays null until it is given. */
    @SuppressWarnings("unchecked")
    private static String[] send(WebView web, String handler, String data) throws Exception {
        // The handlers map is private, so it is read by reflection and looked up by handler name;
        // an unknown name leaves the answer null.
        Field field = BridgeWebView.class.getDeclaredField("handlers");
        field.setAccessible(true);
        BridgeHandler target = ((Map<String, BridgeHandler>) field.get(web)).get(handler);
        String[] answer = {null};
        // The callback writes into the one-element array, so an answer given later, for example
        // after a dialog, still shows up in the returned array.
        if (target != null) target.handler(data, value -> answer[0] = value);
        // Runs main-thread work the handler posted, so an answer given right away is present on
        // return.
        idle();
        return answer;
    }

    private static String call(WebView web, String handler, String data) throws Exception {
        return send(web, handler, data)[0];
    }

    @Test
    public void openingALinkStartsTheWebViewWhoseMenuCopiesAndRefreshes() {
        // Tapping the privacy policy on the register screen is how a link reaches the container
        // here: it starts the activity with the asset URL.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(com.chat.login.R.id.privacyPolicyTv).performClick();
        Intent started = shadowOf(register).getNextStartedActivity();
        assertEquals("file:///android_asset/legal/privacy_policy.html", started.getStringExtra("url"));
        WKWebViewActivity page = open(started);
        WebView web = web(page);
        assertEquals("file:///android_asset/legal/privacy_policy.html", shadowOf(web).getLastLoadedUrl());

        page.findViewById(R.id.titleRightIv).performClick();
        // The popup's first child copies the URL and its third child refreshes, as clicked here
        // and below.
        ViewGroup menu = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        menu.getChildAt(0).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("file:///android_asset/legal/privacy_policy.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The page went somewhere untrusted: refresh goes back to the page that was opened.
        web.loadUrl("https://evil.example/");
        page.findViewById(R.id.titleRightIv).performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(2).performClick();
        assertEquals("file:///android_asset/legal/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theBridgeAnswersTheEntryOriginAndRefusesAnUntrustedOne() throws Exception {
        WebView web = web(openLoaded(PAGE));
        // getChannel answers while the loaded page is the entry origin; after loadUrl moves to
        // another host the handler gives no answer.
        assertNotNull(call(web, "getChannel", ""));
        web.loadUrl("https://evil.example/phish");
        assertNull(call(web, "getChannel", ""));
    }

    @Test
    public void thirdPartyAuthorizationIssuesACodeForTheUserThroughTheStandIn() throws Exception {
        // nanoTime makes the app id unique on the shared server, so registrations from earlier
        // runs cannot collide.
        String appId = "a" + System.nanoTime();
        server.web.registerApp(appId, "Partner");
        WebView web = web(openLoaded(PAGE));
        // send is used rather than call because the answer arrives only after the user confirms.
        String[] answer = send(web, "auth", "{\"app_id\":\"" + appId + "\"}");
        // The auth handler shows a confirmation dialog first; await polls until it is showing.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.sureBtn).performClick();
        // After confirmation the container evaluates JavaScript; completing that callback with
        // null comes before the code is read from the answer.
        await(() -> shadowOf(web).getLastEvaluatedJavascriptCallback() != null);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        String code = new JSONObject(answer[0]).getString("authcode");
        // The server keeps each issued code with the uid and app id it was issued for, so the
        // grant ties the code to this user and app.
        WebApi.Grant grant = server.web.authCodes.get(code);
        assertEquals(me.uid, grant.uid);
        assertEquals(appId, grant.appId);
    }

    @Test
    public void theShortDramaEntryTokenOpensTheContainerOnce() throws Exception {
        String token = ShortDramaEntryGate.issue();
        String caps = "{\"protocolVersion\":1,\"requestId\":\"r1\",\"command\":\"getCapabilities\",\"payload\":{\"h5Version\":\"1\"}}";
        Intent intent = new Intent(app, WKWebViewActivity.class).putExtra("url", "https://shortdrama.example/")
                .putExtra(WKWebViewActivity.EXTRA_SHORT_DRAMA_ENTRY_TOKEN, token);
        // The first container has the player's bridge (which waits for a trusted page); a second start with the same token has none.
        assertEquals("UNTRUSTED_ORIGIN", new JSONObject(call(web(open(intent)), "shortDramaPlayer", caps)).getString("errorCode"));
        // This second activity has no shortDramaPlayer handler, so send finds no target and the
        // answer stays null.
        assertNull(call(web(open(intent)), "shortDramaPlayer", caps));
    }

    @Test
    public void playerCommandsAreRefusedWhileTheLicenceIsNotValid() throws Exception {
        // updateHostTrust(true, true) marks the host as trusted, so the refusals below come from
        // the licence state and not from the origin.
        ShortDramaPlayerBridge bridge = AliyunPlayerRuntime.createBridge(app, "1.0", new FrameLayout(app), event -> {});
        bridge.updateHostTrust(true, true);
        ShortDramaPlayerTransport player = new ShortDramaPlayerTransport(bridge);
        // getCapabilities reports ready as false with an unavailable reason; prepare must then be
        // refused with that same reason as its error code.
        JSONObject caps = new JSONObject(player.request("{\"protocolVersion\":1,\"requestId\":\"r1\",\"command\":\"getCapabilities\",\"payload\":{\"h5Version\":\"1\"}}"));
        assertFalse(caps.getBoolean("ready"));
        JSONObject prepare = new JSONObject(player.request("{\"protocolVersion\":1,\"requestId\":\"r2\",\"transitionId\":0,\"command\":\"prepare\","
                + "\"pageSessionId\":\"p\",\"mediaSessionId\":\"m\",\"sourceGeneration\":1,\"episodeId\":\"e\",\"payload\":{}}"));
        assertFalse(prepare.getBoolean("accepted"));
        assertEquals(caps.getString("unavailableReason"), prepare.getString("errorCode"));
    }
}
