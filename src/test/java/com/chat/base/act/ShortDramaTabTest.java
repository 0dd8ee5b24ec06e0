/*
 * Checks the short-drama tab of the main screen and the endpoint that opens a shared drama link.
 * Each test points the "wk.drama.api" property at the backend server's HTTPS origin, installs that
 * server's trust as the default TLS factory, signs in and initializes the UI kit. tearDown undoes
 * these steps and turns drama visibility back off, so the shared server starts the next test
 * closed. The tab tests build a new TabActivity each time and read the fragment's root view, whose
 * children show either the closed message or the entry WebView.
 */
package com.chat.base.act;

import static com.elvirex.im.local.TestSupport.account;
import static com.elvirex.im.local.TestSupport.await;
import static com.elvirex.im.local.TestSupport.idle;
import static com.elvirex.im.local.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.webview.RongYanShortDramaLinks;
import com.chat.uikit.R;
import com.chat.uikit.ReferenceNavigationView;
import com.chat.uikit.TabActivity;
import com.chat.uikit.WKUIKitApplication;
import com.chat.uikit.fragment.ShortDramaFragment;
import com.elvirex.im.local.AppTestRunner;
import com.lorvevan.wukongim.WKIM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import stub.device.DeviceWebView;
import stub.server.BackendServer;

/**
 * The short-drama tab of the main screen against the stand-in's visibility and config (over TLS on
 * 127.0.0.1, which "wk.drama.api" points at). The device's WebView would offer web message listeners;
 * Robolectric's has none, so the test gives it the device stand-in's.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {DeviceWebView.Feature.class, DeviceWebView.Compat.class},
        instrumentedPackages = "androidx.webkit")
public class ShortDramaTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    // Saved in setUp so tearDown can put the JVM-wide default back; without that, later tests
    // would keep trusting only the server's certificate.
    private SSLSocketFactory defaultTls;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.shared();
        defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default factory is process-wide, so every HttpsURLConnection the app opens during
        // the test accepts the server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.web.trust().getSocketFactory());
        System.setProperty("wk.drama.api", server.web.httpsOrigin());
        signIn(account());
        WKUIKitApplication.getInstance().init(app);
    }

    @After
    public void tearDown() {
        // BackendServer.shared() is reused across tests, so the flag is reset here rather than
        // left on for whichever test runs next.
        server.web.dramaEnabled = false;
        System.clearProperty("wk.drama.api");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
        WKIM.getInstance().getConnectionManager().disconnect();
    }

    private ViewGroup dramaTab() {
        // Selecting the connect item makes the fragment manager hold the tab under the tag "tab_"
        // plus that item id, which is how it is found below.
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        ((ReferenceNavigationView) tabs.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.i_connect);
        Fragment tab = tabs.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.i_connect);
        assertTrue(tab instanceof ShortDramaFragment);
        return (ViewGroup) tab.requireView();
    }

    @Test
    public void theTabShowsNotOpenUntilVisibilityAllowsItThenLoadsTheEntry() throws Exception {
        ViewGroup closed = dramaTab();
        // The sleep and idle give the visibility answer time to arrive and be posted to the main
        // thread, so a late answer cannot change the view after the assertion.
        Thread.sleep(500);
        idle();
        assertEquals("短剧暂未开放", ((TextView) closed.getChildAt(0)).getText().toString());

        // A new TabActivity is built so the tab asks again now that the flag is on.
        server.web.dramaEnabled = true;
        ViewGroup open = dramaTab();
        // The open state is two children with the WebView second; await polls until the
        // asynchronous config load has added it.
        await(() -> open.getChildCount() == 2 && open.getChildAt(1) instanceof WebView);
        WebView page = (WebView) open.getChildAt(1);
        assertEquals("https://api.drama.example/shortdrama/", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aSharedDramaLinkIsKeptForTheTabAndOpensIt() {
        String link = "https://api.drama.example/shortdrama/#/pages/player/index?id=12&episode_id=3";
        assertEquals(Boolean.TRUE, EndpointManager.getInstance().invoke(RongYanShortDramaLinks.OPEN_ENDPOINT, link));
        assertEquals(link, WKSharedPreferencesUtil.getInstance().getSP(RongYanShortDramaLinks.PENDING_KEY));
        // The same invoke also starts an activity with the short_drama extra set to true.
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("short_drama", false));
        // A link on another host is not accepted, so the endpoint answers anything but TRUE.
        assertFalse(Boolean.TRUE.equals(EndpointManager.getInstance().invoke(RongYanShortDramaLinks.OPEN_ENDPOINT,
                "https://evil.example/shortdrama/#/pages/player/index?id=12&episode_id=3")));
    }
}
