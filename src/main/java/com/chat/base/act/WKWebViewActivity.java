/*
 * Hosts web pages inside the app and also acts as the container for three business entries (short
 * drama, live room and the dream-factory entry), deciding which URLs may load in-app and when the
 * JS bridge may answer. initView checks the entry URL. For business entries, loadSessionPage first
 * loads a session-reset bootstrap page at the target origin, awaitBusinessBootstrap polls it, and
 * only then is the real page loaded. The WebViewClient callbacks record each navigation in
 * customerNavigation, arm a timeout and show failure panels; dream failures can switch to another
 * node. Bridge trust is set only in onPageFinished and cleared by disableBridgeForNavigation. The
 * session snapshot taken in initPresenter gates every business action.
 */
package com.chat.base.act;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;

import com.chat.base.R;
import com.chat.base.app.BusinessAuthorizationStore;
import com.chat.base.app.WKAppModel;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.common.DreamH5FailoverState;
import com.chat.base.common.DreamH5NodeSelector;
import com.chat.base.config.AccountStatusGate;
import com.chat.base.config.SessionBoundAuthorization;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKBinder;
import com.chat.base.config.WKConfig;
import com.chat.base.customer.CustomerDiagnostics;
import com.chat.base.customer.CustomerMediaUrl;
import com.chat.base.customer.CustomerNavigationState;
import com.chat.base.databinding.ActWebvieiwLayoutBinding;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChatChooseContacts;
import com.chat.base.endpoint.entity.ChatViewMenu;
import com.chat.base.endpoint.entity.ChooseChatMenu;
import com.chat.base.entity.AppInfo;
import com.chat.base.entity.AuthInfo;
import com.chat.base.entity.PopupMenuItem;
import com.chat.base.entity.ZhiwangModuleConfig;
import com.chat.base.glide.GlideUtils;
import com.chat.base.live.LiveEntryGate;
import com.chat.base.live.LiveMediaController;
import com.chat.base.live.LivePresentationPolicy;
import com.chat.base.live.LiveRoomPresentation;
import com.chat.base.net.AccountStatusCheck;
import com.chat.base.net.CFCandidatePool;
import com.chat.base.net.CFWebViewTunnel;
import com.chat.base.player.AliyunPlayerAdapter;
import com.chat.base.player.AliyunPlayerRuntime;
import com.chat.base.player.PlayerSession;
import com.chat.base.player.ShortDramaEntryGate;
import com.chat.base.player.ShortDramaPlayerBridge;
import com.chat.base.player.ShortDramaPlayerLog;
import com.chat.base.player.ShortDramaPlayerTransport;
import com.chat.base.ui.Theme;
import com.chat.base.ui.components.AvatarView;
import com.chat.base.ui.components.BottomSheet;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKLogUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.base.utils.WebViewKeyboardInsets;
import com.chat.base.webview.RongYanShortDramaLinks;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.JsonObject;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKSendOptions;
import com.lorvevan.wukongim.msgmodel.WKTextContent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * initView, initListener and the state checks all read the container flags and the session
 * snapshot that initPresenter stores, so those fields must be set before the page is built or any
 * handler runs.
 */
public class WKWebViewActivity extends WKBaseActivity<ActWebvieiwLayoutBinding> {

    public final static String EXTRA_SIMPLE_NAVIGATION = "simple_navigation";
    public final static String EXTRA_MODULE_NAME = "module_name";
    /**
     * Holds a one-time token that LiveEntryGate.consume checks in initPresenter. The mere presence
     * of this extra also makes applyWindowInsets keep the base-class inset handling.
     */
    public final static String EXTRA_LIVE_ENTRY_TOKEN = "live_entry_token";
    /**
     * Holds a one-time token that ShortDramaEntryGate.consume checks. liveContainer and
     * shortDramaContainer become true only when the gate accepts the token, not merely when the
     * extra is present.
     */
    public final static String EXTRA_SHORT_DRAMA_ENTRY_TOKEN = "short_drama_entry_token";
    private static final String SHORT_DRAMA_PLAYER_LOG_TAG = "ShortDramaPlayer";
    /**
     * isTrustedWebUrl matches these hosts exactly or as a suffix after a dot boundary, so
     * subdomains pass. A host that only ends with the same characters, without the dot, does not
     * match. Plain http is accepted for the loopback entries only in debug builds.
     */
    private static final String[] TRUSTED_WEBVIEW_HOSTS = {"partner.example", "shortdrama.example", "media-host.example", "app.media-host.example", "localhost", "127.0.0.1", "10.0.2.2"};
    private static final Set<String> TRUSTED_DREAM_ORIGINS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * The openApp feature accepts only URLs with this scheme and host, and it launches only the
     * single package below. OPEN_APP_ACTIVITY is the fallback component when the package exposes
     * no launch intent.
     */
    private static final String OPEN_APP_SCHEME = "zhjc";
    private static final String OPEN_APP_HOST = "login";
    private static final String OPEN_APP_PACKAGE = "com.hbmcsz.zhjc";
    private static final String OPEN_APP_ACTIVITY = "io.dcloud.PandoraEntry";
    public static final String EXTRA_INITIAL_BUSINESS_STATE = "initial_business_state";
    public static final String INITIAL_STATE_UNOPENED = "unopened";
    public static final String EXTRA_DREAM_FACTORY = "dream_factory_entry";
    /**
     * Holds the entry URL after scheme normalization and report-page parameters are applied. A
     * dream node chosen by failover replaces it, and every retry path falls back to it when the
     * current URL is empty or untrusted.
     */
    private String initialUrl;
    /**
     * Reset by beginCustomerPageLoad and initView. customerWebEvent subtracts it from the current
     * elapsed time to report how long the current navigation has taken.
     */
    private long customerNavigationStarted = SystemClock.elapsedRealtime();
    private String customerResourceHost = "";
    private final String customerWebViewVersion = customerWebViewVersion();
    private final CustomerDiagnostics.Session customerTrace = new CustomerDiagnostics.Session();
    /**
     * Tracks the active navigation: its generation, its active URL, whether it failed, and whether
     * the WebView is still usable after a renderer crash. Most methods check canUseWebView before
     * touching the view.
     */
    private final CustomerNavigationState customerNavigation = new CustomerNavigationState();
    private WebViewKeyboardInsets keyboardInsets;
    /**
     * Records the orientation requested before the short-drama page could change it.
     * restoreEntryOrientation puts it back in finish, and only when the flag is set.
     */
    private boolean entryOrientationCaptured;
    private int entryRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private final ShortDramaOrientationGate shortDramaOrientationGate = new ShortDramaOrientationGate();
    /**
     * Receives the file-chooser result. FILE_CHOOSER_RESULT_CODE lets onActivityResult tell this
     * result apart from others, and each callback is cleared once it has been answered.
     */
    ValueCallback<Uri> mUploadMessage;
    ValueCallback<Uri[]> mUploadCallbackAboveL;
    private final int FILE_CHOOSER_RESULT_CODE = 101;
    TextView titleTv;
    private String channelID;
    private byte channelType;
    private boolean simpleNavigation;
    private boolean shortDramaContainer;
    private boolean liveContainer;
    private LiveRoomPresentation livePresentation;
    private LiveMediaController liveMedia;
    /**
     * Incremented only for player events that are actually forwarded to the page, so events
     * dropped while the page is untrusted use no sequence number.
     */
    private long shortDramaPlayerEventSequence;
    private ShortDramaPlayerBridge shortDramaPlayerBridge;
    private ShortDramaPlayerTransport shortDramaPlayerTransport;
    /**
     * Set only in onPageFinished for a trusted, non-failed main frame, and cleared by
     * disableBridgeForNavigation. isBridgeEnabledForCurrentPage also requires the live URL to keep
     * the same origin as trustedMainFrameUrl.
     */
    private boolean trustedMainFrameActive;
    private String trustedMainFrameUrl;
    /**
     * Set by load errors, timeouts, bootstrap failures and renderer loss. While it is true,
     * onPageFinished does not restore bridge trust, and the dream onResume path shows the failure
     * panel instead of the page.
     */
    private boolean mainFrameFailed;
    private final BusinessPageStateMachine businessPageState = new BusinessPageStateMachine();
    /**
     * The pending timeout for the current navigation. It is kept so it can be removed when the
     * load finishes, fails or is superseded.
     */
    private Runnable customerPageDeadline;

    /**
     * Override the state-panel buttons in simple-navigation mode. renderBusinessState clears both
     * for every state except AUTHORIZATION, so the primary button then falls back to
     * retryBusinessPage and the return button to finish.
     */
    private Runnable businessPrimaryAction;
    private Runnable businessReturnAction;
    /**
     * Becomes true only after validateDreamPage gets an ALLOW decision. onPause and any new
     * validation reset it, and while it is false the bridge stays disabled and the dream WebView
     * stays hidden.
     */
    private boolean dreamAccountValidated;
    private boolean dreamAccessDenied;
    /**
     * businessStoragePreparing is true while the session-reset bootstrap page is in flight.
     * businessBootstrapSequence is incremented by each new bootstrap and by every cancel path, so
     * pending polls and timers that captured an older value do nothing.
     */
    private boolean businessStoragePreparing;
    private boolean businessStorageFailed;
    private String businessBootstrapTarget;
    private int businessBootstrapSequence;
    /**
     * A snapshot of the login session taken in initPresenter. isCustomerEntrySessionCurrent
     * compares it with WKConfig, and customerEntryWebSession is injected into the bootstrap page
     * as the expected session.
     */
    private long customerEntryGeneration;
    private String customerEntryUid;
    private String customerEntryToken;
    private String customerEntryWebSession;
    /**
     * Non-null while an account-status check is in flight. validateDreamPage ignores new requests
     * until the check answers or is cancelled.
     */
    private AccountStatusCheck dreamStatusCheck;
    private DreamH5NodeSelector.Selection dreamSelection;
    private boolean dreamNodeReselected;
    private boolean dreamHostForeground;
    private boolean dreamPageLoaded;
    private final DreamH5FailoverState dreamFailover = new DreamH5FailoverState();
    /**
     * Collects every SessionBoundAuthorization created for this activity, so
     * abandonDreamAuthorizations can cancel them all on navigation, pause or destroy.
     */
    private final List<SessionBoundAuthorization> dreamAuthorizations = new ArrayList<>();
    /**
     * Incremented by every getAppInfo call and by disableBridgeForNavigation. A pending live
     * app-info request or retry that captured an older value drops its result.
     */
    private long liveAppInfoGeneration;
    private ScriptHandler cfApiScript;
    /**
     * The placeholders are replaced with the native WebView size in pixels. The script converts
     * that to CSS pixels by dividing by devicePixelRatio times the visual-viewport scale; a 1080
     * px width at ratio 3 gives 360 px. The pin applies only when the hash is "#/im-auth" followed
     * by the end, '?' or '/', and it is skipped below 200 px. A window flag makes the listeners
     * install only once.
     */
    private static final String AUTH_PAGE_PIN_SCRIPT = "(function(){"
            + "window.__lianyuAuthNativeWidthPx=__NATIVE_WIDTH_PX__;"
            + "window.__lianyuAuthNativeHeightPx=__NATIVE_HEIGHT_PX__;"
            + "function pin(){var hash=window.location.hash.toLowerCase();var onAuth=hash.indexOf('#/im-auth')===0&&(hash.length===9||hash.charAt(9)==='?'||hash.charAt(9)==='/');var id='lianyu-auth-page-pin';var style=document.getElementById(id);if(!onAuth){if(style&&style.parentNode)style.parentNode.removeChild(style);return;}var vv=window.visualViewport;var scale=vv&&vv.scale>0?vv.scale:1;var ratio=(window.devicePixelRatio||1)*scale;var w=Math.round(window.__lianyuAuthNativeWidthPx/ratio);var h=Math.round(window.__lianyuAuthNativeHeightPx/ratio);if(!w||!h||w<200||h<200)return;if(!style){style=document.createElement('style');style.id=id;(document.head||document.documentElement).appendChild(style);}var css='.im-auth-page{position:fixed!important;top:0!important;left:0!important;width:'+w+'px!important;height:'+h+'px!important;min-height:0!important;max-width:none!important;box-sizing:border-box!important;padding:32px 24px!important;display:flex!important;align-items:center!important;justify-content:center!important;overflow:hidden!important;}';if(style.textContent!==css)style.textContent=css;}"
            + "if(!window.__lianyuAuthPagePinInstalled){window.__lianyuAuthPagePinInstalled=true;window.addEventListener('hashchange',pin,{passive:true});window.addEventListener('popstate',pin,{passive:true});window.addEventListener('resize',pin,{passive:true});if(window.visualViewport){window.visualViewport.addEventListener('resize',pin,{passive:true});}new MutationObserver(pin).observe(document.documentElement,{childList:true,subtree:true});setTimeout(pin,300);setTimeout(pin,1200);}pin();})();";
    /**
     * Sets the min-height of html, body and #app to the visual-viewport height. It copies the
     * first non-transparent background among the candidate nodes onto html and body, and reruns on
     * resize and after 250 ms and 1000 ms. A window flag keeps the style node and the listeners
     * from being added twice.
     */
    private static final String SIMPLE_PAGE_ADAPT_SCRIPT = "(function(){function lianyuAdapt(){var viewport=window.visualViewport;var height=Math.max(0,Math.round(viewport?viewport.height:window.innerHeight));var roots=[document.documentElement,document.body,document.getElementById('app')];for(var i=0;i<roots.length;i++){if(roots[i]){roots[i].style.minHeight=height+'px';}}var candidates=[document.querySelector('.page_bg'),document.querySelector('uni-page-body'),document.querySelector('#app > *'),document.getElementById('app')];for(var j=0;j<candidates.length;j++){var node=candidates[j];if(!node)continue;var color=getComputedStyle(node).backgroundColor;if(color&&color!=='transparent'&&color!=='rgba(0, 0, 0, 0)'){document.documentElement.style.backgroundColor=color;document.body.style.backgroundColor=color;break;}}}if(!window.__lianyuPageAdaptInstalled){window.__lianyuPageAdaptInstalled=true;var style=document.createElement('style');style.id='lianyu-native-page-adapt';style.textContent='html,body,#app{margin-bottom:0;box-sizing:border-box;}';(document.head||document.documentElement).appendChild(style);window.addEventListener('resize',lianyuAdapt,{passive:true});if(window.visualViewport){window.visualViewport.addEventListener('resize',lianyuAdapt,{passive:true});}}lianyuAdapt();setTimeout(lianyuAdapt,250);setTimeout(lianyuAdapt,1000);})();";

    /**
     * Without either entry-token extra, the decor view is tagged as inset-handled and
     * WebViewKeyboardInsets manages the keyboard. With a token extra, the base-class inset logic
     * runs instead.
     */
    @Override
    protected void applyWindowInsets() {
        if (!getIntent().hasExtra(EXTRA_LIVE_ENTRY_TOKEN) && !getIntent().hasExtra(EXTRA_SHORT_DRAMA_ENTRY_TOKEN)) {
            getWindow().getDecorView().setTag(R.id.tag_window_insets_applied, Boolean.TRUE);
            keyboardInsets = new WebViewKeyboardInsets(this, wkVBinding.getRoot());
            return;
        }
        super.applyWindowInsets();
    }

    /**
     * Builds the key used in preparedBusinessOrigins: the scheme plus the authority, lowercased,
     * so host case does not matter. An explicit port stays part of the key, so the same host on
     * two ports is prepared separately.
     */
    private static String businessOrigin(String url) {
        Uri uri = Uri.parse(url);
        return (uri.getScheme() + "://" + uri.getAuthority()).toLowerCase(Locale.ROOT);
    }

    private boolean isBusinessEntry() {
        return shortDramaContainer || liveContainer || isDreamFactoryEntry();
    }

    /**
     * Applies only to the dream entry. It first removes any earlier script so a single route
     * script is installed. With no active tunnel route, nothing is injected and the result is
     * true. On any read or install failure it marks the selected candidate failed, clears the
     * tunnel and returns false, so the caller shows the failure panel.
     */
    private boolean configureCfApiScript() {
        if (!isDreamFactoryEntry()) return true;
        if (cfApiScript != null) {
            try {
                cfApiScript.remove();
            } catch (RuntimeException ignore) {
            }
            cfApiScript = null;
        }
        CFCandidatePool.Candidate route = CFWebViewTunnel.active();
        if (route == null) return true;
        try (InputStream in = getAssets().open("cf-api-route.js")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
            // The route script runs at document start, and only for frames whose origin equals the
            // active route's origin.
            cfApiScript = WebViewCompat.addDocumentStartJavaScript(
                    wkVBinding.webView, bytes.toString("UTF-8"), Collections.singleton(route.origin()));
            return true;
        } catch (Exception e) {
            CFCandidatePool.get("dream").failSelected();
            CFWebViewTunnel.clear(() -> {});
            return false;
        }
    }

    /**
     * Non-business entries load directly. Business entries must still hold the entry session and
     * target a trusted URL with a host; otherwise the activity finishes. The target is not loaded
     * yet: a generated page runs the reset script under the target origin, onPageFinished starts
     * awaitBusinessBootstrap, and that method loads the real URL once the script reports ready.
     */
    private void loadSessionPage(String url) {
        if (!isBusinessEntry()) {
            wkVBinding.webView.loadUrl(url);
            return;
        }
        if (!isCustomerEntrySessionCurrent()) {
            finish();
            return;
        }
        Uri uri = Uri.parse(url);
        String origin = uri.getScheme() + "://" + uri.getAuthority();
        if (!isTrustedWebUrl(url) || uri.getHost() == null) {
            finish();
            return;
        }
        businessStoragePreparing = true;
        businessStorageFailed = false;
        mainFrameFailed = false;
        businessBootstrapTarget = url;
        // Captures the sequence for this bootstrap attempt. Any later bootstrap or cancel
        // increments the counter, which turns this attempt's timer into a no-op.
        final int sequence = ++businessBootstrapSequence;
        // Drops the trust held by the previous page before the bootstrap document replaces it. The
        // WebView is hidden so the bootstrap page is never shown.
        disableBridgeForNavigation();
        wkVBinding.webView.setVisibility(View.INVISIBLE);
        try {
            InputStream stream = getAssets().open("business-session-reset.js");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) bytes.write(buffer, 0, count);
            stream.close();
            String script = bytes.toString("UTF-8");
            // JSONObject.quote turns the session value into a valid JavaScript string literal, and
            // the reset script runs after that global is set.
            String html = "<html><head><meta charset='utf-8'></head><body><script>"
                    + "window.__zhExpectedSession=" + JSONObject.quote(customerEntryWebSession) + ";"
                    + script + "</script></body></html>";
            // Using the target origin as the base URL gives the bootstrap document that origin, so
            // the reset script acts on the same origin's storage the real page will use.
            wkVBinding.webView.loadDataWithBaseURL(origin + "/", html, "text/html", "UTF-8", null);
            // Gives the bootstrap 10 seconds. The timer fails it only if preparation is still
            // running for the same sequence, so a finished or superseded attempt is left alone.
            customerPageHandler.postDelayed(() -> {
                if (businessStoragePreparing && businessBootstrapSequence == sequence) failBusinessBootstrap();
            }, 10000);
        } catch (Exception error) {
            failBusinessBootstrap();
        }
    }

    /**
     * Incrementing the sequence cancels outstanding polls and the deadline. Short drama shows the
     * authorization-failed state and puts its retry on the primary button. The action is assigned
     * after renderBusinessState, which would otherwise clear it for non-authorization states.
     * Other entries show the ordinary failure panel.
     */
    private void failBusinessBootstrap() {
        businessStorageFailed = true;
        mainFrameFailed = true;
        businessBootstrapSequence++;
        businessStoragePreparing = false;
        disableBridgeForNavigation();
        wkVBinding.webView.stopLoading();
        if (shortDramaContainer) {
            renderBusinessState(businessPageState.authorizationFailed());
            businessPrimaryAction = () -> loadSessionPage(businessBootstrapTarget);
        } else {
            showCustomerPageFailure();
        }
    }

    /**
     * Polls window.__zhSessionReset every 50 ms. evaluateJavascript returns a JSON value, so the
     * strings are compared with their quotes. Any other value, such as null while the script is
     * still running, keeps polling until the 10-second deadline. Each step first checks the
     * sequence and the session snapshot.
     */
    private void awaitBusinessBootstrap(int sequence) {
        if (!businessStoragePreparing || sequence != businessBootstrapSequence) return;
        if (!isCustomerEntrySessionCurrent()) {
            finish();
            return;
        }
        wkVBinding.webView.evaluateJavascript("window.__zhSessionReset", status -> {
            if (!businessStoragePreparing || sequence != businessBootstrapSequence) return;
            if (!isCustomerEntrySessionCurrent()) {
                finish();
                return;
            }
            if ("\"ready\"".equals(status)) {
                // The dream entry waits here, at the same 50 ms interval, until the account check
                // has allowed the page, so the real page never loads before validation.
                if (isDreamFactoryEntry() && !dreamAccountValidated) {
                    customerPageHandler.postDelayed(() -> awaitBusinessBootstrap(sequence), 50);
                    return;
                }
                String target = businessBootstrapTarget;
                // The origin is marked prepared and preparation is cleared before loadUrl. This
                // lets onPageStarted and handleMainFrameNavigation accept the target instead of
                // sending it back through another bootstrap.
                preparedBusinessOrigins.add(businessOrigin(target));
                businessStoragePreparing = false;
                beginCustomerPageLoad(target);
                if (!configureCfApiScript()) {
                    showCustomerPageFailure();
                    return;
                }
                wkVBinding.webView.loadUrl(target);
                wkVBinding.webView.setVisibility(View.VISIBLE);
            } else if ("\"failed\"".equals(status)) {
                failBusinessBootstrap();
            } else {
                customerPageHandler.postDelayed(() -> awaitBusinessBootstrap(sequence), 50);
            }
        });
    }

    private void cancelCustomerPageDeadline() {
        if (customerPageDeadline != null) customerPageHandler.removeCallbacks(customerPageDeadline);
        customerPageDeadline = null;
    }

    /**
     * Starts tracking a navigation and clears any earlier access-denied result. Short drama stops
     * after recording the URL and start time, so it gets no deadline and no panel change. Other
     * entries arm a deadline of CustomerNavigationState.TIMEOUT_MS. It acts only if
     * customerNavigation.timeout still accepts the captured generation and the elapsed time, so a
     * load that finished or was superseded is ignored.
     */
    private void beginCustomerPageLoad(String url) {
        dreamAccessDenied = false;
        customerNavigation.start(url);
        customerNavigationStarted = SystemClock.elapsedRealtime();
        customerResourceHost = CustomerMediaUrl.resourceHost(url);
        if (shortDramaContainer) return;
        cancelCustomerPageDeadline();
        final int generation = customerNavigation.generation();
        final long started = customerNavigationStarted;
        mainFrameFailed = false;
        if (liveContainer) renderBusinessState(businessPageState.loading());
        else wkVBinding.businessStatePanel.setVisibility(View.GONE);
        // The dream WebView stays hidden until the account check passes, and validateDreamPage
        // hides it again each time it runs.
        wkVBinding.webView.setVisibility(isDreamFactoryEntry() && !dreamAccountValidated ? View.INVISIBLE : View.VISIBLE);
        customerPageDeadline = () -> {
            if (isFinishing() || isDestroyed()
                    || !customerNavigation.timeout(generation, SystemClock.elapsedRealtime() - started)) {
                return;
            }
            mainFrameFailed = true;
            disableBridgeForNavigation();
            customerWebEvent("web_timeout", -1001);
            wkVBinding.webView.stopLoading();
            showCustomerPageFailure();
        };
        customerPageHandler.postDelayed(customerPageDeadline, CustomerNavigationState.TIMEOUT_MS);
    }

    /**
     * A dream failure while the host is not in the foreground is left for onResume, which shows it
     * when mainFrameFailed is set. Otherwise the dream entry first tries one automatic node
     * failover, unless access was denied, the storage bootstrap failed or failover has already
     * entered. The switching panel then stands in for the failure panel.
     */
    private void showCustomerPageFailure() {
        if (isDreamFactoryEntry() && !isDreamHostVisible()) return;
        if (isDreamFactoryEntry() && !dreamAccessDenied && !businessStorageFailed
                && !dreamFailover.hasEntered() && (dreamFailover.isSelecting() || startDreamFailover(false))) return;
        showCustomerPageFailureWithoutFailover();
    }

    /**
     * Short drama uses renderBusinessState instead, so it is excluded here. The WebView is hidden
     * only while still usable, because after renderer loss the view has already been destroyed.
     * The primary button offers a node reselect for a dream page still eligible for failover,
     * otherwise a retry, and in both cases it calls retryCustomerPage.
     */
    private void showCustomerPageFailureWithoutFailover() {
        if (shortDramaContainer || isFinishing() || isDestroyed()) return;
        cancelCustomerPageDeadline();
        if (customerNavigation.canUseWebView()) wkVBinding.webView.setVisibility(View.INVISIBLE);
        wkVBinding.progress.setVisibility(View.GONE);
        wkVBinding.businessStatePanel.setVisibility(View.VISIBLE);
        wkVBinding.businessStateProgress.setVisibility(View.GONE);
        wkVBinding.businessStateTitle.setText(R.string.business_state_page_unavailable_title);
        wkVBinding.businessStateMessage.setText(dreamAccessDenied
                ? R.string.dream_state_access_denied
                : R.string.business_state_page_unavailable_message);
        wkVBinding.businessStatePrimary.setText(isDreamFactoryEntry() && !dreamAccessDenied
                && !dreamFailover.hasEntered() ? R.string.dream_state_reselect : R.string.business_state_retry);
        wkVBinding.businessStatePrimary.setVisibility(View.VISIBLE);
        wkVBinding.businessStatePrimary.setOnClickListener(view -> retryCustomerPage());
        wkVBinding.businessStateReturn.setText(R.string.business_state_return);
        wkVBinding.businessStateReturn.setVisibility(View.VISIBLE);
        wkVBinding.businessStateReturn.setOnClickListener(view -> finish());
    }

    /**
     * Returns false when failover is not allowed, and the caller then falls back to the plain
     * failure panel. beginManual and beginAutomatic return an attempt id, where 0 means refused.
     * Before selection starts it marks the current route candidate failed and cancels any pending
     * selection, deadline and bootstrap, then stops the load and shows the switching panel.
     */
    private boolean startDreamFailover(boolean manual) {
        if (!isDreamFactoryEntry() || dreamAccessDenied || !isCustomerEntrySessionCurrent() || !isDreamHostVisible()
                || isFinishing()
                || isDestroyed() || !customerNavigation.canUseWebView()) return false;
        final int navigation = customerNavigation.generation();
        final String failedUrl = customerNavigation.activeUrl();
        // Without an origin for the failed URL there is nothing to exclude, so no switch is tried.
        if (android.text.TextUtils.isEmpty(DreamH5FailoverState.origin(failedUrl))) return false;
        final int attempt = manual ? dreamFailover.beginManual() : dreamFailover.beginAutomatic(initialUrl, customerNavigation.activeUrl());
        if (attempt == 0) return false;
        CFCandidatePool.get("dream").failSelected();
        cancelDreamSelection();
        cancelCustomerPageDeadline();
        businessBootstrapSequence++;
        businessStoragePreparing = false;
        disableBridgeForNavigation();
        wkVBinding.webView.stopLoading();
        wkVBinding.webView.setVisibility(View.INVISIBLE);
        wkVBinding.businessStatePanel.setVisibility(View.VISIBLE);
        wkVBinding.businessStateProgress.setVisibility(View.VISIBLE);
        wkVBinding.businessStateTitle.setText(R.string.dream_state_switching);
        wkVBinding.businessStateMessage.setText(R.string.dream_state_switching_message);
        wkVBinding.businessStatePrimary.setVisibility(View.GONE);
        wkVBinding.businessStateReturn.setVisibility(View.VISIBLE);
        wkVBinding.businessStateReturn.setOnClickListener(view -> finish());
        customerWebEvent(manual ? "dream_manual_retry" : "dream_node_reselect", 0);
        // The selection callback is dropped if the activity is gone, the session changed, a newer
        // navigation started, the active URL is no longer the failed one, or dreamFailover.finish
        // says the attempt is stale. An unmeasured or empty result ends in the plain failure
        // panel.
        dreamSelection = DreamH5NodeSelector.selectExcluding(dreamFailover.exclusions(), (selected, measured) -> {
            if (isFinishing() || isDestroyed() || !isCustomerEntrySessionCurrent() || !isDreamHostVisible()
                    || navigation
                    != customerNavigation.generation()
                    || !customerNavigation.matches(failedUrl) || !dreamFailover.finish(attempt)) return;
            dreamSelection = null;
            if (!measured || android.text.TextUtils.isEmpty(selected)) {
                showCustomerPageFailureWithoutFailover();
                return;
            }
            // The chosen node's origin is trusted before it becomes initialUrl.
            // dreamAccountValidated is reset, so requestPageReload checks the account again before
            // bootstrapping the new node.
            trustDreamH5Node(selected);
            initialUrl = selected;
            // After a reselect, onPageStarted stops any load whose origin differs from initialUrl
            // until dreamFailover reports that it has entered.
            dreamNodeReselected = true;
            mainFrameFailed = false;
            businessStorageFailed = false;
            dreamPageLoaded = false;
            dreamAccountValidated = false;
            requestPageReload(ShortDramaWebViewPolicy.ReloadTrigger.ERROR_RETRY, selected);
        });
        return true;
    }
    /**
     * The dream page counts as visible only between onResume and onPause and while the root view
     * is actually shown.
     */
    private boolean isDreamHostVisible() {
        return dreamHostForeground && wkVBinding != null && wkVBinding.getRoot().isShown();
    }

    private void cancelDreamSelection() {
        if (dreamSelection != null) dreamSelection.cancel();
        dreamSelection = null;
    }

    /**
     * For a dream page still eligible for failover, a click starts a manual node switch. A click
     * during a running selection is ignored. Otherwise a lost WebView is recreated and a stale
     * session finishes the activity. After a storage failure the bootstrap target is retried,
     * otherwise the active URL; either falls back to initialUrl, and the activity finishes if
     * nothing trusted is left.
     */
    private void retryCustomerPage() {
        if (isDreamFactoryEntry() && !dreamAccessDenied && !businessStorageFailed && !dreamFailover.hasEntered()) {
            if (dreamFailover.isSelecting()) return;
            if (startDreamFailover(true)) return;
        }
        if (!customerNavigation.canUseWebView()) {
            recreateCustomerWebView();
            return;
        }
        if (!isCustomerEntrySessionCurrent()) {
            finish();
            return;
        }
        String target = businessStorageFailed ? businessBootstrapTarget : customerNavigation.activeUrl();
        if (android.text.TextUtils.isEmpty(target) || !isTrustedWebUrl(target)) target = initialUrl;
        if (!android.text.TextUtils.isEmpty(target) && isTrustedWebUrl(target)) requestPageReload(ShortDramaWebViewPolicy.ReloadTrigger.ERROR_RETRY, target);
        else finish();
    }

    /**
     * The session generation is compared only for business entries. The logging-out flag, uid and
     * token are checked for every entry, and TextUtils.equals treats two nulls as equal.
     */
    private boolean isCustomerEntrySessionCurrent() {
        return (!isBusinessEntry() || customerEntryGeneration
                == com.chat.base.config.WKConfig.getInstance().getSessionGeneration())
                && !com.chat.base.config.WKConfig.getInstance().isLoggingOut()
                && android.text.TextUtils.equals(customerEntryUid, com.chat.base.config.WKConfig.getInstance().getUid())
                && android.text.TextUtils.equals(customerEntryToken, com.chat.base.config.WKConfig.getInstance().getToken());
    }

    /**
     * Events whose name starts with "dream_" report the automatic failover count; the others
     * report the navigation generation. The category is customer_service when the resource host
     * equals the fixed support host, dream for the dream entry, and other otherwise.
     */
    private void customerWebEvent(String event, int detail) {
        String customerServiceHost = "api.support.example";
        customerTrace.event(event, "", "", SystemClock.elapsedRealtime() - customerNavigationStarted, detail,
                event.startsWith("dream_") ? dreamFailover.automaticAttempts() : customerNavigation.generation(),
                wkVBinding != null && customerNavigation.canUseWebView()
                        && CustomerDiagnostics.visible(wkVBinding.webView), "webview", customerResourceHost,
                customerServiceHost.equals(customerResourceHost) ? "customer_service"
                        : isDreamFactoryEntry() ? "dream" : "other", customerWebViewVersion);
    }

    /**
     * WebView.getCurrentWebViewPackage exists from API 26. Older devices, a null package, a null
     * version name or a runtime exception all yield "unavailable".
     */
    private static String customerWebViewVersion() {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                PackageInfo info = WebView.getCurrentWebViewPackage();
                if (info != null && info.versionName != null) return info.versionName;
            }
        } catch (RuntimeException ignored) {
        }
        return "unavailable";
    }

    /**
     * Accepts only a bare https origin: no user info, query, fragment or path. An origin with an
     * explicit port is accepted, but the same URL with a trailing slash is rejected because its
     * path is "/". The stored key is lowercased.
     */
    public static void trustDreamH5Node(String url) {
        if (android.text.TextUtils.isEmpty(url)) return;
        Uri uri = Uri.parse(url);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || android.text.TextUtils.isEmpty(uri.getHost())
                || !android.text.TextUtils.isEmpty(uri.getUserInfo()) || !android.text.TextUtils.isEmpty(uri.getQuery())
                || !android.text.TextUtils.isEmpty(uri.getFragment())
                || !android.text.TextUtils.isEmpty(uri.getPath())) return;
        TRUSTED_DREAM_ORIGINS.add(uri.getScheme().toLowerCase(Locale.ROOT) + "://"
                + uri.getAuthority().toLowerCase(Locale.ROOT));
    }

    /**
     * Checks in order: bundled asset pages; then https, or http to a loopback host in debug
     * builds; then the exact dream origins; then the static host list; then the API base host;
     * then configured link hosts; then hosts of enabled modules. The host rules accept subdomains,
     * but the dream-origin rule needs an exact scheme, host and port.
     */
    private static boolean isTrustedWebUrl(String url) {
        if (android.text.TextUtils.isEmpty(url)) return false;
        if (url.startsWith("file:///android_asset/")) return true;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !isControlledDebugHttp(uri)) return false;
        String host = uri.getHost();
        if (host == null) return false;
        String origin = uri.getScheme().toLowerCase(Locale.ROOT) + "://"
                + uri.getAuthority().toLowerCase(Locale.ROOT);
        if (TRUSTED_DREAM_ORIGINS.contains(origin)) return true;
        for (String trusted : TRUSTED_WEBVIEW_HOSTS) {
            if (host.equalsIgnoreCase(trusted) || host.endsWith("." + trusted)) return true;
        }
        if (sameWebHost(com.chat.base.config.WKApiConfig.baseUrl, host)) return true;
        Map<String, String> configuredLinks = com.chat.base.config.WKConfig.getInstance().getAppConfig().zhiwang_links;
        if (configuredLinks != null) {
            for (String configuredUrl : configuredLinks.values()) {
                if (sameWebHost(configuredUrl, host)) return true;
            }
        }
        List<ZhiwangModuleConfig> modules = com.chat.base.config.WKConfig.getInstance().getAppConfig().zhiwang_modules;
        if (modules != null) {
            for (ZhiwangModuleConfig module : modules) {
                if (module != null && module.enabled == 1 && sameWebHost(module.url, host)) return true;
            }
        }
        return false;
    }

    /**
     * The configured URL must itself be https, or debug-local http, before its host counts. The
     * target's scheme is not checked here because isTrustedWebUrl has already checked it.
     */
    private static boolean sameWebHost(String configuredUrl, String targetHost) {
        if (android.text.TextUtils.isEmpty(configuredUrl) || android.text.TextUtils.isEmpty(targetHost)) return false;
        Uri configured = Uri.parse(configuredUrl.trim());
        String scheme = configured.getScheme();
        String host = configured.getHost();
        return host != null && ("https".equalsIgnoreCase(scheme) || isControlledDebugHttp(configured))
                && (targetHost.equalsIgnoreCase(host) || targetHost.endsWith("." + host));
    }

    private static boolean isControlledDebugHttp(Uri uri) {
        return WKBinder.isDebug && uri != null && "http".equalsIgnoreCase(uri.getScheme()) && ("localhost".equalsIgnoreCase(uri.getHost())
                || "127.0.0.1".equals(uri.getHost()) || "::1".equals(uri.getHost())
                || "10.0.2.2".equals(uri.getHost()));
    }

    /**
     * The bridge answers only when no bootstrap is running, the session is still current, the
     * dream account has been validated, the WebView is alive and onPageFinished has marked a
     * trusted main frame. The WebView's current URL must also be trusted and have the same origin
     * as that main frame, so a same-document move to another origin disables it.
     */
    private boolean isBridgeEnabledForCurrentPage() {
        if (isBusinessEntry() && (businessStoragePreparing || !isCustomerEntrySessionCurrent())) return false;
        if (isDreamFactoryEntry() && !dreamAccountValidated) return false;
        if (!customerNavigation.canUseWebView()) return false;
        if (!trustedMainFrameActive || android.text.TextUtils.isEmpty(trustedMainFrameUrl)) return false;
        String currentUrl = wkVBinding.webView.getUrl();
        return !android.text.TextUtils.isEmpty(currentUrl) && isTrustedWebUrl(currentUrl)
                && sameWebOrigin(trustedMainFrameUrl, currentUrl);
    }

    private static boolean sameWebOrigin(String firstUrl, String secondUrl) {
        if (android.text.TextUtils.isEmpty(firstUrl) || android.text.TextUtils.isEmpty(secondUrl)) return false;
        Uri first = Uri.parse(firstUrl);
        Uri second = Uri.parse(secondUrl);
        if ("file".equalsIgnoreCase(first.getScheme()) || "file".equalsIgnoreCase(second.getScheme())) {
            return firstUrl.startsWith("file:///android_asset/")
                    && secondUrl.startsWith("file:///android_asset/");
        }
        String firstScheme = first.getScheme();
        String secondScheme = second.getScheme();
        String firstHost = first.getHost();
        String secondHost = second.getHost();
        return firstScheme != null && firstScheme.equalsIgnoreCase(secondScheme)
                && firstHost != null && firstHost.equalsIgnoreCase(secondHost)
                && effectivePort(first) == effectivePort(second);
    }

    /**
     * Ports the URL leaves out default to 443 for https and to 80 for any other scheme.
     */
    private static int effectivePort(Uri uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * Called before every navigation and on every failure. Incrementing liveAppInfoGeneration
     * drops pending live app-info retries. Business entries also cancel every in-flight
     * authorization, so a callback cannot reach the next page. Clearing the trusted main frame
     * keeps the bridge closed until onPageFinished sets it again.
     */
    private void disableBridgeForNavigation() {
        liveAppInfoGeneration++;
        if (liveMedia != null) liveMedia.invalidate();
        if (isBusinessEntry()) abandonDreamAuthorizations();
        trustedMainFrameActive = false;
        trustedMainFrameUrl = null;
        if (shortDramaPlayerBridge != null) shortDramaPlayerBridge.updateHostTrust(shortDramaContainer, false);
    }

    /**
     * Only https URLs with a host are handed to another app; anything else is blocked with a
     * toast. The browsable category limits the intent to apps that accept links from a browser,
     * and a missing handler is caught and reported with a toast.
     */
    private boolean openExternalWebUrl(String url) {
        if (android.text.TextUtils.isEmpty(url)) return false;
        Uri uri = Uri.parse(url);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || android.text.TextUtils.isEmpty(uri.getHost())) {
            WKToastUtils.getInstance().showToastNormal(getString(R.string.web_link_blocked));
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            WKLogUtils.e("外部网页打开失败: " + e.getMessage());
            WKToastUtils.getInstance().showToastNormal(getString(R.string.web_link_open_failed));
            return false;
        }
    }

    private boolean handleMainFrameNavigation(String url) {
        // Every navigation except bridge messages is logged, including an empty or null URL.
        if (url == null || !url.startsWith("yy://")) customerWebEvent("web_navigation", 0);
        if (android.text.TextUtils.isEmpty(url)) {
            disableBridgeForNavigation();
            return true;
        }
        if (url.startsWith("yy://")) return !isBridgeEnabledForCurrentPage();
        if (isAllowedOpenAppUrl(url)) {
            if (isBridgeEnabledForCurrentPage()) openExternalApp(url, null);
            return true;
        }
        if (isTrustedWebUrl(url)) {
            if (isBusinessEntry() && !preparedBusinessOrigins.contains(businessOrigin(url))) {
                loadSessionPage(url);
                return true;
            }
            disableBridgeForNavigation();
            return false;
        }
        openExternalWebUrl(url);
        return true;
    }

    /**
     * A blocked call only writes a log line and never invokes the callback, so the page's bridge
     * call stays unanswered.
     */
    private boolean requireTrustedBridge(CallBackFunction function) {
        if (isBridgeEnabledForCurrentPage()) return true;
        WKLogUtils.i("WKWebViewBridge", "event=blocked_untrusted_main_frame");
        return false;
    }

    private static boolean isAllowedOpenAppUrl(String url) {
        if (android.text.TextUtils.isEmpty(url)) return false;
        Uri uri = Uri.parse(url);
        return OPEN_APP_SCHEME.equalsIgnoreCase(uri.getScheme()) && OPEN_APP_HOST.equalsIgnoreCase(uri.getHost());
    }

    /**
     * 打开指定 App
     *
     * @param url      打开的 URL
     * @param packName 应用包名
     */
    private boolean openExternalApp(String url, String packName) {
        // Only the one allowed package is launched. An empty package name falls back to it, and
        // any other name is refused. If the direct intent fails, the URL is sent to the package's
        // launch component, or to the fixed activity when the package has no launch intent.
        if (!isAllowedOpenAppUrl(url)) return false;
        String targetPackage = android.text.TextUtils.isEmpty(packName) ? OPEN_APP_PACKAGE : packName;
        if (!OPEN_APP_PACKAGE.equals(targetPackage)) return false;
        try {
            // 构造打开指定 App 的 Intent，显式指定包名
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage(targetPackage);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            // 如果直接指定包名打开失败，尝试使用包名启动应用
            try {
                Intent launch = getPackageManager().getLaunchIntentForPackage(targetPackage);
                Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ComponentName launchComponent = launch != null ? launch.getComponent() : null;
                if (launchComponent == null) {
                    launchComponent = new ComponentName(targetPackage, OPEN_APP_ACTIVITY);
                }
                openIntent.setComponent(launchComponent);
                startActivity(openIntent);
                return true;
            } catch (Exception e2) {
                WKLogUtils.e("openApp 跳转失败: " + e2.getMessage());
                return false;
            }

        }
    }

    /**
     * Answers the openApp call with a small JSON object of the form {"success": true or false}.
     */
    private void callbackOpenApp(CallBackFunction function, boolean success) {
        if (function == null) return;
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("success", success);
        } catch (JSONException ignore) {
        }
        function.onCallBack(resultJson.toString());
    }

    @Override
    protected ActWebvieiwLayoutBinding getViewBinding() {
        return ActWebvieiwLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        this.titleTv = titleTv;
        if (simpleNavigation) {
            titleTv.setText("");
        }
    }

    /**
     * Takes the session snapshot that the rest of the activity compares against, and registers the
     * invalidation listener that onDestroy removes. The player bridge and its transport are built
     * for every entry, but the other paths use them only in short-drama mode. Player events are
     * moved to the UI thread before they are dispatched.
     */
    @Override
    protected void initPresenter() {
        customerEntryUid = com.chat.base.config.WKConfig.getInstance().getUid();
        customerEntryToken = com.chat.base.config.WKConfig.getInstance().getToken();
        customerEntryGeneration = com.chat.base.config.WKConfig.getInstance().getSessionGeneration();
        customerEntryWebSession = com.chat.base.config.WKConfig.getInstance().getBusinessWebSession();
        com.chat.base.config.WKConfig.getInstance().addBusinessSessionListener(businessSessionInvalidated);
        simpleNavigation = getIntent().getBooleanExtra(EXTRA_SIMPLE_NAVIGATION, false);
        shortDramaContainer = ShortDramaEntryGate.consume(getIntent().getStringExtra(EXTRA_SHORT_DRAMA_ENTRY_TOKEN));
        liveContainer = LiveEntryGate.consume(getIntent().getStringExtra(EXTRA_LIVE_ENTRY_TOKEN), getIntent().getStringExtra("url"));
        if (liveContainer) {
            livePresentation = new LiveRoomPresentation(this, wkVBinding.getRoot(),
                    wkVBinding.businessHostBar, findViewById(R.id.titleBarLayout), findViewById(R.id.statusBarView),
                    wkVBinding.progress, wkVBinding.shortDramaPlayerSurfaceHost);
            // The trust supplier passed to the live controller also requires that the current page
            // share an origin with initialUrl, so live requests work only on the entry origin.
            liveMedia = new LiveMediaController(this, wkVBinding.webView, wkVBinding.shortDramaPlayerSurfaceHost,
                    () -> isBridgeEnabledForCurrentPage() && isCustomerEntrySessionCurrent()
                            && sameWebOrigin(initialUrl, wkVBinding.webView.getUrl()), WKBinder.isDebug,
                    livePresentation);
        }
        if (shortDramaContainer) {
            wkVBinding.shortDramaPlayerSurfaceHost.setBackgroundColor(Color.BLACK);
        }
        shortDramaPlayerBridge = AliyunPlayerRuntime.createBridge(this, hostVersion(),
                wkVBinding.shortDramaPlayerSurfaceHost,
                event -> runOnUiThread(() -> dispatchShortDramaPlayerEvent(event)));
        shortDramaPlayerTransport = new ShortDramaPlayerTransport(shortDramaPlayerBridge);
        // The entry orientation is recorded only once, so a later call cannot overwrite it with an
        // orientation the page has already changed.
        if (shortDramaContainer && !entryOrientationCaptured) {
            entryRequestedOrientation = getRequestedOrientation();
            entryOrientationCaptured = true;
        }
        if (getIntent().hasExtra("channelID")) {
            channelID = getIntent().getStringExtra("channelID");
        }
        if (getIntent().hasExtra("channelType")) {
            // When the extra is missing, channelType stays 0 and channelID stays null; getChannel
            // returns them that way.
            channelType = getIntent().getByteExtra("channelType", (byte) 0);
        }
    }

    /**
     * Returns the app's own version name, or an empty string when it is null or the package lookup
     * fails.
     */
    private String hostVersion() {
        try {
            String value = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return value == null? "" : value;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Player events are forwarded only while the current page is a trusted short-drama page. Each
     * forwarded event is stamped with the next sequence number and the elapsed time, then sent to
     * the page's shortDramaPlayerEvent handler.
     */
    private void dispatchShortDramaPlayerEvent(AliyunPlayerAdapter.BackendEvent backendEvent) {
        if (!shortDramaContainer || !isBridgeEnabledForCurrentPage() || !isShortDramaPage()) return;
        Log.i(SHORT_DRAMA_PLAYER_LOG_TAG, ShortDramaPlayerLog.event("native", true, backendEvent));
        String event = ShortDramaPlayerTransport.event(backendEvent, ++shortDramaPlayerEventSequence,
                SystemClock.elapsedRealtime());
        wkVBinding.webView.callHandler("shortDramaPlayerEvent", event, null);
    }

    @Override
    protected int getBackResourceID(ImageView backIv) {
        return simpleNavigation ? R.mipmap.ic_ab_back : R.mipmap.ic_close_white;
    }

    @Override
    protected int getRightIvResourceId(ImageView rightIv) {
        return simpleNavigation ? -1 : R.mipmap.ic_ab_other;
    }

    /**
     * If the renderer is gone, the button recreates the WebView instead of opening the menu. Copy,
     * forward and open-in-browser all pass the URL through shareableUrl, so report-page
     * credentials never leave the page. Forward sends the text to each chosen channel with that
     * channel's receipt setting.
     */
    @Override
    protected void rightLayoutClick() {
        if (!customerNavigation.canUseWebView()) {
            recreateCustomerWebView();
            return;
        }
        super.rightLayoutClick();
        List<PopupMenuItem> list = new ArrayList<>();
        list.add(new PopupMenuItem(getString(R.string.copy_url), R.mipmap.search_links, () -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mClipData = ClipData.newPlainText("Label", shareableUrl(wkVBinding.webView.getUrl()));
            assert cm != null;
            cm.setPrimaryClip(mClipData);
            WKToastUtils.getInstance().showToastNormal(getString(R.string.copied));
        }));
        list.add(new PopupMenuItem(getString(R.string.forward), R.mipmap.msg_forward, () -> {
            WKTextContent wkTextContent = new WKTextContent(shareableUrl(wkVBinding.webView.getUrl()));
            EndpointManager.getInstance().invoke("chat_show_choose_chat", new ChooseChatMenu(new ChatChooseContacts((channels -> {
                for (WKChannel channel : channels) {
                    WKSendOptions wkSendOptions = new WKSendOptions();
                    wkSendOptions.setting.receipt = channel.receipt;
                    WKIM.getInstance().getMsgManager().sendWithOptions(wkTextContent, channel, wkSendOptions);
                }
            })), wkTextContent));
        }));
        list.add(new PopupMenuItem(getString(R.string.refresh), R.mipmap.tool_rotate, () -> requestPageReload(
                ShortDramaWebViewPolicy.ReloadTrigger.USER_REFRESH, null)));
        list.add(new PopupMenuItem(getString(R.string.open_system_browser), R.mipmap.msg_openin, () -> openExternalWebUrl(shareableUrl(wkVBinding.webView.getUrl()))));

        ImageView rightIV = findViewById(R.id.titleRightIv);
        WKDialogUtils.getInstance().showScreenPopup(rightIV, list);
    }


    /**
     * Only the two report pages are rewritten, compared without query or fragment against the web
     * base URL. Their uid and token parameters are removed and the others are kept, so
     * "report.html?uid=1&token=t&mode=dark" becomes "report.html?mode=dark". Every other URL is
     * returned unchanged.
     */
    private static String shareableUrl(String url) {
        if (TextUtils.isEmpty(url)) return url;
        Uri uri = Uri.parse(url);
        String base = uri.buildUpon().clearQuery().fragment(null).build().toString();
        if (!base.equals(WKApiConfig.baseWebUrl + "report.html") && !base.equals(WKApiConfig.baseWebUrl + "en_report.html")) return url;
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if ("token".equals(name) || "uid".equals(name)) continue;
            for (String value : uri.getQueryParameters(name)) builder.appendQueryParameter(name, value);
        }
        return builder.build().toString();
    }

    /**
     * A shared short-drama link is handed to the endpoint, and the activity finishes whether or
     * not the endpoint opened it. Otherwise the method sets up the simple-navigation chrome,
     * configures the WebView and either shows the unopened state or starts the first load.
     */
    @Override
    protected void initView() {
        String sharedDramaLink = getIntent().getStringExtra("url");
        if (RongYanShortDramaLinks.candidate(sharedDramaLink)) {
            String[] destination = RongYanShortDramaLinks.destination(sharedDramaLink);
            Object opened = destination == null ? null : EndpointManager.getInstance().invoke(
                    "rongyan_open_shortdrama_link", RongYanShortDramaLinks.canonical(destination));
            if (!Boolean.TRUE.equals(opened)) {
                Toast.makeText(this, "短剧链接无效或暂不可用", Toast.LENGTH_SHORT).show();
            }
            finish();
            return;
        }
        if (simpleNavigation) {
            View titleBarLayout = findViewById(R.id.titleBarLayout);
            if (titleBarLayout != null) {
                titleBarLayout.setVisibility(View.GONE);
            }
            String moduleName = getIntent().getStringExtra(EXTRA_MODULE_NAME);
            // A fixed two-character prefix is stripped from the module name shown in the host bar,
            // but only when something remains after it.
            if (!android.text.TextUtils.isEmpty(moduleName) && moduleName.startsWith("融言") && moduleName.length() > "融言".length()) {
                moduleName = moduleName.substring("融言".length());
            }
            wkVBinding.businessHostTitle.setText(android.text.TextUtils.isEmpty(moduleName) ? getString(R.string.web_host_default_title) : moduleName);
            wkVBinding.businessHostBar.setVisibility(View.VISIBLE);
            wkVBinding.businessHostClose.setOnClickListener(v -> finish());
            // In simple navigation the state-panel buttons run businessReturnAction and
            // businessPrimaryAction when set, and otherwise finish the activity or call
            // retryBusinessPage.
            wkVBinding.businessStateReturn.setOnClickListener(v -> {
                if (businessReturnAction != null) businessReturnAction.run();
                else finish();
            });
            wkVBinding.businessStatePrimary.setOnClickListener(v -> {
                if (businessPrimaryAction != null) businessPrimaryAction.run();
                else retryBusinessPage();
            });
            View statusBarView = findViewById(R.id.statusBarView);
            if (statusBarView != null) {
                statusBarView.setBackgroundColor(0xFFF7FAFF);
            }
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility()
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        initWebViewSetting();

        // The unopened state is shown without loading any page, so the WebView stays empty.
        if (usesShortDramaStateShell() && INITIAL_STATE_UNOPENED.equals(getIntent().getStringExtra(EXTRA_INITIAL_BUSINESS_STATE))) {
            renderBusinessState(businessPageState.unopened());
            return;
        }

        String url = getIntent().getStringExtra("url");
        customerResourceHost = CustomerMediaUrl.resourceHost(url);
        customerNavigationStarted = SystemClock.elapsedRealtime();
        customerWebEvent("web_entry", 0);
        if (url == null) {
            finish();
            return;
        }
        if (!url.startsWith("http") && !url.startsWith("HTTP") && !url.startsWith("file")) {
            url = "https://" + url;
        }
        // An entry URL that is not trusted is opened in the external browser instead, and this
        // activity closes.
        if (!isTrustedWebUrl(url)) {
            customerWebEvent("web_external_entry", 0);
            openExternalWebUrl(url);
            finish();
            return;
        }
        // 报表页面附带用户信息和APP的主题色
        if (url.equals(WKApiConfig.baseWebUrl + "report.html") || url.equals(WKApiConfig.baseWebUrl + "en_report.html")) {
            String wk_theme_pref = Theme.getTheme();// 深浅色模式
            url = String.format("%s?uid=%s&token=%s&mode=%s", url, WKConfig.getInstance().getUid(), WKConfig.getInstance().getToken(),wk_theme_pref);
        }
        Uri loadedUri = Uri.parse(url);
        WKLogUtils.i("WKWebView", "event=page_load, scheme=" + loadedUri.getScheme() + ", host="
                + loadedUri.getHost() + ", path=" + loadedUri.getPath());
        // No page has been trusted yet, so the bridge stays closed until the first onPageFinished.
        disableBridgeForNavigation();
        initialUrl = url;
        // The dream entry loads only after the account check allows it. dreamPageLoaded tells
        // onResume that the first load has already started.
        if (isDreamFactoryEntry()) {
            validateDreamPage(() -> {
                beginCustomerPageLoad(initialUrl);
                loadSessionPage(initialUrl);
                dreamPageLoaded = true;
            });
        } else {
            if (usesShortDramaStateShell()) {
                renderBusinessState(businessPageState.loading());
            }
            // Short drama skips beginCustomerPageLoad, so its first load gets no timeout or
            // navigation tracking before onPageStarted.
            if (!shortDramaContainer) beginCustomerPageLoad(url);
            loadSessionPage(url);
        }
    }

    /**
     * The fallback action for the state panel's primary button. It retries the current URL, or
     * initialUrl when the WebView has none, and does nothing when neither is trusted.
     */
    private void retryBusinessPage() {
        if (!customerNavigation.canUseWebView()) {
            recreateCustomerWebView();
            return;
        }
        String target = wkVBinding.webView.getUrl();
        if (android.text.TextUtils.isEmpty(target)) {
            target = initialUrl;
        }
        if (android.text.TextUtils.isEmpty(target) || !isTrustedWebUrl(target)) {
            return;
        }
        mainFrameFailed = false;
        renderBusinessState(businessPageState.loading());
        requestPageReload(ShortDramaWebViewPolicy.ReloadTrigger.ERROR_RETRY, target);
    }

    /**
     * Short drama and stale sessions close the activity instead.
     * customerNavigation.requestRecreate may refuse, in which case nothing happens; otherwise
     * Activity.recreate rebuilds the activity and its WebView.
     */
    private void recreateCustomerWebView() {
        if (shortDramaContainer || !isCustomerEntrySessionCurrent()) {
            finish();
            return;
        }
        if (isFinishing() || isDestroyed()) return;
        if (!customerNavigation.requestRecreate()) return;
        customerWebEvent("web_recreate", 0);
        recreate();
    }

    /**
     * The dream entry ignores resume triggers and, for any other trigger, checks the account again
     * before loading. Other entries recreate a lost WebView unless the trigger is a resume, then
     * ask ShortDramaWebViewPolicy whether this trigger reloads. Non-short-drama pages choose the
     * preferred URL, else the current one, else initialUrl, and load it through the bootstrap
     * path. Short drama reloads in place when no URL is given.
     */
    private void requestPageReload(ShortDramaWebViewPolicy.ReloadTrigger trigger, String preferredUrl) {
        if (isDreamFactoryEntry()) {
            if (trigger == ShortDramaWebViewPolicy.ReloadTrigger.RESUME) return;
            String target = android.text.TextUtils.isEmpty(preferredUrl) ? initialUrl
                    : preferredUrl;
            if (!isTrustedWebUrl(target)) return;
            validateDreamPage(() -> {
                beginCustomerPageLoad(target);
                loadSessionPage(target);
                dreamPageLoaded = true;
            });
            return;
        }
        if (!customerNavigation.canUseWebView()) {
            if (trigger != ShortDramaWebViewPolicy.ReloadTrigger.RESUME) recreateCustomerWebView();
            return;
        }
        if (!ShortDramaWebViewPolicy.shouldReload(trigger)) return;
        customerWebEvent("web_reload", 0);
        if (!shortDramaContainer) {
            String target = android.text.TextUtils.isEmpty(preferredUrl) ? wkVBinding.webView.getUrl() : preferredUrl;
            if (android.text.TextUtils.isEmpty(target) || !isTrustedWebUrl(target)) target = initialUrl;
            if (!android.text.TextUtils.isEmpty(target) && isTrustedWebUrl(target)) {
                beginCustomerPageLoad(target);
                loadSessionPage(target);
            }
            return;
        }
        if (android.text.TextUtils.isEmpty(preferredUrl)) wkVBinding.webView.reload();
        else loadSessionPage(preferredUrl);
    }

    /**
     * Does nothing unless the WebView is alive and the state shell is in use. CONTENT shows the
     * WebView; every other state shows the panel over the hidden WebView. LOADING shows only a
     * spinner, AUTHORIZATION gets an authorize button, UNOPENED has no primary button and the
     * remaining states get retry. The return button appears in every non-loading state.
     */
    private void renderBusinessState(BusinessPageStateMachine.State state) {
        if (!customerNavigation.canUseWebView()) return;
        if (!usesShortDramaStateShell()) return;
        if (wkVBinding == null) return;
        boolean content = state == BusinessPageStateMachine.State.CONTENT;
        wkVBinding.businessStatePanel.setVisibility(content ? View.GONE : View.VISIBLE);
        wkVBinding.webView.setVisibility(content ? View.VISIBLE : View.INVISIBLE);
        if (!content) wkVBinding.progress.setVisibility(View.GONE);
        wkVBinding.businessStateProgress.setVisibility(state == BusinessPageStateMachine.State.LOADING ? View.VISIBLE : View.GONE);
        wkVBinding.businessStatePrimary.setVisibility(View.GONE);
        wkVBinding.businessStateReturn.setVisibility(View.GONE);
        // The authorization actions survive only for AUTHORIZATION, so a stale authorize handler
        // cannot run once another state is shown.
        if (state != BusinessPageStateMachine.State.AUTHORIZATION) {
            businessPrimaryAction = null;
            businessReturnAction = null;
        }
        if (state == BusinessPageStateMachine.State.LOADING) {
            wkVBinding.businessStateTitle.setText(liveContainer
                    ? R.string.live_state_loading_title : R.string.business_state_loading_title);
            wkVBinding.businessStateMessage.setText(R.string.business_state_loading_message);
            return;
        } else if (state == BusinessPageStateMachine.State.AUTHORIZATION) {
            wkVBinding.businessStateTitle.setText(liveContainer
                    ? R.string.live_state_authorization_title : R.string.business_state_authorization_title);
            wkVBinding.businessStateMessage.setText(R.string.business_state_authorization_message);
            wkVBinding.businessStatePrimary.setText(R.string.business_state_authorize);
            wkVBinding.businessStatePrimary.setVisibility(View.VISIBLE);
        } else if (state == BusinessPageStateMachine.State.CONNECTION_FAILED) {
            wkVBinding.businessStateTitle.setText(R.string.business_state_connection_failed_title);
            wkVBinding.businessStateMessage.setText(R.string.business_state_connection_failed_message);
        } else if (state == BusinessPageStateMachine.State.UNOPENED) {
            wkVBinding.businessStateTitle.setText(liveContainer
                    ? R.string.live_state_unopened_title : R.string.business_state_unopened_title);
            wkVBinding.businessStateMessage.setText(R.string.business_state_unopened_message);
        } else {
            wkVBinding.businessStateTitle.setText(R.string.business_state_page_unavailable_title);
            wkVBinding.businessStateMessage.setText(R.string.business_state_page_unavailable_message);
        }
        if (state != BusinessPageStateMachine.State.UNOPENED && state != BusinessPageStateMachine.State.AUTHORIZATION) {
            wkVBinding.businessStatePrimary.setText(R.string.business_state_retry);
            wkVBinding.businessStatePrimary.setVisibility(View.VISIBLE);
        }
        wkVBinding.businessStateReturn.setText(R.string.business_state_return);
        wkVBinding.businessStateReturn.setVisibility(View.VISIBLE);
    }

    private boolean usesShortDramaStateShell() {
        return BusinessPageStateMachine.shouldHandle(simpleNavigation, shortDramaContainer || liveContainer);
    }

    /**
     * Converts dp to pixels with the display density and rounds; 16 dp at density 2.75 gives 44
     * px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Read from the intent on every call: the explicit flag, or either of two fixed module names,
     * makes the entry a dream-factory one.
     */
    private boolean isDreamFactoryEntry() {
        return getIntent().getBooleanExtra(EXTRA_DREAM_FACTORY, false) || "梦工厂".equals(getIntent().getStringExtra(EXTRA_MODULE_NAME)) || "融言梦工厂".equals(getIntent().getStringExtra(EXTRA_MODULE_NAME));
    }

    /**
     * Runs only for a simple-navigation dream page that has a trusted main frame and a laid-out
     * WebView, and passes the current pixel size into the pin script.
     */
    private void applyAuthPageViewportPin(WebView webView) {
        if (!customerNavigation.canUseWebView()) return;
        if (!simpleNavigation || !isDreamFactoryEntry() || !trustedMainFrameActive || webView.getWidth() <= 0
                || webView.getHeight() <= 0) return;
        String script = AUTH_PAGE_PIN_SCRIPT
                .replace("__NATIVE_WIDTH_PX__", Integer.toString(webView.getWidth()))
                .replace("__NATIVE_HEIGHT_PX__", Integer.toString(webView.getHeight()));
        webView.evaluateJavascript(script, null);
    }

    /**
     * Origins whose session bootstrap has finished in this activity instance. They skip the
     * bootstrap on later navigations, and the set starts empty again after a recreate.
     */
    private final Set<String> preparedBusinessOrigins = new HashSet<>();
    /**
     * The listener can be called off the main thread, so its work is posted to the UI thread. For
     * business entries it cancels failover and any bootstrap, blanks the page and closes the
     * activity.
     */
    private final Runnable businessSessionInvalidated = () -> runOnUiThread(() -> {
        if (!isBusinessEntry() || wkVBinding == null) return;
        cancelDreamSelection();
        dreamFailover.invalidate();
        businessBootstrapSequence++;
        businessStoragePreparing = false;
        disableBridgeForNavigation();
        wkVBinding.webView.stopLoading();
        wkVBinding.webView.loadUrl("about:blank");
        wkVBinding.webView.setVisibility(View.INVISIBLE);
        finish();
    });
    /**
     * Schedules the bootstrap polls, deadlines and retries on the main thread, so they share one
     * thread with the WebView callbacks.
     */
    private final Handler customerPageHandler = new Handler(Looper.getMainLooper());

    /**
     * Business entries expose a ZhongheBusinessSession object to page scripts, whose isCurrent
     * reports whether the activity is alive and the session snapshot still holds. The cache mode
     * follows ShortDramaWebViewPolicy, autoplay without a gesture is allowed only for short drama,
     * and zoom is turned off for the live room.
     */
    private void initWebViewSetting() {
        if (isBusinessEntry()) wkVBinding.webView.addJavascriptInterface(
                new Object() {
                    @JavascriptInterface
                    public boolean isCurrent() {
                        return !isFinishing() && !isDestroyed() && isCustomerEntrySessionCurrent();
                    }
                }, "ZhongheBusinessSession");
        WebSettings settings = wkVBinding.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setCacheMode(ShortDramaWebViewPolicy.cachePolicy(simpleNavigation)
                == ShortDramaWebViewPolicy.CachePolicy.NORMAL ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        if (shortDramaContainer) settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(true); // 多窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setDomStorageEnabled(true);  // 开启 DOM storage API 功能
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        if (WKBinder.isDebug) WebView.setWebContentsDebuggingEnabled(true);
        settings.setSupportZoom(!liveContainer);
        settings.setBuiltInZoomControls(!liveContainer);
        wkVBinding.webView.setLayerType(View.LAYER_TYPE_NONE, null);
        wkVBinding.webView.setBackgroundColor(Color.TRANSPARENT);
        // The pin script depends on the WebView's pixel size, so it is reapplied whenever the
        // width or height changes, for example when the keyboard opens or the screen rotates.
        wkVBinding.webView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)) {
                applyAuthPageViewportPin(wkVBinding.webView);
            }
        });
        // 添加 JS 回调
        wkVBinding.webView.setWebViewClient(new BridgeWebViewClient(wkVBinding.webView) {

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("yy://")) {
                    return handleMainFrameNavigation(url) || super.shouldOverrideUrlLoading(view, url);
                }
                return handleMainFrameNavigation(url) || super.shouldOverrideUrlLoading(view, url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (!request.isForMainFrame()) return super.shouldOverrideUrlLoading(view, request);
                if (url.startsWith("yy://")) {
                    return handleMainFrameNavigation(url) || super.shouldOverrideUrlLoading(view, url);
                }
                return handleMainFrameNavigation(url) || super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                if (livePresentation != null && !LivePresentationPolicy.isRoom(url)) livePresentation.apply(false);
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (isDreamFactoryEntry() && !isDreamHostVisible()) {
                    view.stopLoading();
                    return;
                }
                if (businessStoragePreparing) return;
                if (isDreamFactoryEntry() && (dreamFailover.isSelecting() || dreamNodeReselected && !dreamFailover.hasEntered() && !sameWebOrigin(initialUrl, url))) {
                    view.stopLoading();
                    return;
                }
                if (isBusinessEntry() && !isCustomerEntrySessionCurrent()) {
                    view.stopLoading();
                    finish();
                    return;
                }
                if (isBusinessEntry() && isTrustedWebUrl(url) && !preparedBusinessOrigins.contains(businessOrigin(url))) {
                    view.stopLoading();
                    loadSessionPage(url);
                    return;
                }
                if (!customerNavigation.canUseWebView()) return;
                if (!shortDramaContainer && customerNavigation.hasFailed() && customerNavigation.matches(url)) {
                    view.stopLoading();
                    return;
                }
                // Each started page restarts navigation tracking and its deadline, so redirects
                // and in-page moves get their own timeout.
                beginCustomerPageLoad(url);
                customerWebEvent("web_started", 0);
                // An untrusted page that starts loading inside the WebView, for example after a
                // server redirect, is stopped, marked failed and opened in the external browser.
                if (!isTrustedWebUrl(url)) {
                    customerNavigation.fail();
                    cancelCustomerPageDeadline();
                    customerWebEvent("web_blocked", 0);
                    disableBridgeForNavigation();
                    view.stopLoading();
                    openExternalWebUrl(url);
                    return;
                }
                // Trust is withheld from the starting page until onPageFinished confirms it, and
                // the short-drama orientation gate is reset for the new page.
                disableBridgeForNavigation();
                shortDramaOrientationGate.reset();
                mainFrameFailed = false;
                if (usesShortDramaStateShell()) renderBusinessState(businessPageState.loading());
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (isDreamFactoryEntry() && !isDreamHostVisible()) return;
                if (businessStoragePreparing) {
                    awaitBusinessBootstrap(businessBootstrapSequence);
                    return;
                }
                if (isDreamFactoryEntry() && dreamFailover.isSelecting()) return;
                if (!customerNavigation.canUseWebView()) return;
                if (!isTrustedWebUrl(url)) {
                    disableBridgeForNavigation();
                    view.stopLoading();
                    return;
                }
                if (mainFrameFailed) {
                    disableBridgeForNavigation();
                    super.onPageFinished(view, url);
                    return;
                }
                boolean customerFinished = customerNavigation.finish(url);
                if (!shortDramaContainer && !customerFinished) return;
                if (customerFinished) {
                    cancelCustomerPageDeadline();
                    // A successful load ends the dream failover, so later failures can start a new
                    // one.
                    if (isDreamFactoryEntry()) dreamFailover.succeeded();
                }
                trustedMainFrameUrl = url;
                trustedMainFrameActive = true;
                shortDramaPlayerBridge.updateHostTrust(shortDramaContainer, isShortDramaPage());
                if (usesShortDramaStateShell()) renderBusinessState(businessPageState.content());
                if (simpleNavigation && !liveContainer) {
                    view.evaluateJavascript(SIMPLE_PAGE_ADAPT_SCRIPT, null);
                    view.post(() -> applyAuthPageViewportPin(view));
                }
                super.onPageFinished(view, url);
                if (customerFinished) {
                    customerWebEvent("web_finished", 0);
                    final int generation = customerNavigation.generation();
                    // After the next frame is drawn, the visual-state callback logs whether the
                    // page is actually visible. It is skipped if the page failed or a newer
                    // navigation has started.
                    view.postVisualStateCallback(generation, new WebView.VisualStateCallback() {
                        @Override
                        public void onComplete(long requestId) {
                            if (!isFinishing() && !isDestroyed() && !mainFrameFailed && generation
                                    == customerNavigation.generation()) {
                                customerWebEvent(CustomerDiagnostics.visible(view) ? "web_displayed"
                                        : "web_not_visible", 0);
                            }
                        }
                    });
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame()) return;
                if (!shortDramaContainer && !customerNavigation.fail(request.getUrl().toString())) return;
                if (shortDramaContainer) customerNavigation.fail();
                cancelCustomerPageDeadline();
                customerWebEvent("web_failed", error == null ? -1 : error.getErrorCode());
                disableBridgeForNavigation();
                mainFrameFailed = true;
                if (usesShortDramaStateShell()) {
                    renderBusinessState(businessPageState.pageUnavailable());
                }
                showCustomerPageFailure();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only main-frame responses with status 400 or higher count. For the dream entry,
                // 401 and 403 mark access as denied, which skips failover and changes the panel
                // message.
                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame() || errorResponse == null || errorResponse.getStatusCode() < 400) return;
                if (!shortDramaContainer && !customerNavigation.fail(request.getUrl().toString())) return;
                if (shortDramaContainer) customerNavigation.fail();
                cancelCustomerPageDeadline();
                customerWebEvent("web_http_failed", errorResponse.getStatusCode());
                disableBridgeForNavigation();
                mainFrameFailed = true;
                if (usesShortDramaStateShell()) {
                    renderBusinessState(businessPageState.pageUnavailable());
                }
                if (isDreamFactoryEntry() && (errorResponse.getStatusCode() == 401 || errorResponse.getStatusCode() == 403)) {
                    dreamAccessDenied = true;
                    customerWebEvent("dream_access_denied", errorResponse.getStatusCode());
                    showCustomerPageFailureWithoutFailover();
                } else showCustomerPageFailure();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
                if (!shortDramaContainer && (error == null || !customerNavigation.fail(error.getUrl()))) return;
                if (shortDramaContainer) customerNavigation.fail();
                cancelCustomerPageDeadline();
                customerWebEvent("web_tls_failed", error == null ? -1 : error.getPrimaryError());
                disableBridgeForNavigation();
                mainFrameFailed = true;
                if (usesShortDramaStateShell()) {
                    renderBusinessState(businessPageState.pageUnavailable());
                }
                showCustomerPageFailure();
            }

            @TargetApi(Build.VERSION_CODES.O)
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (shortDramaContainer) return super.onRenderProcessGone(view, detail);
                if (!customerNavigation.canUseWebView()) return true;
                customerNavigation.rendererGone();
                mainFrameFailed = true;
                disableBridgeForNavigation();
                customerWebEvent("web_renderer_gone", detail.didCrash() ? 1 : 0);
                if (shortDramaPlayerBridge != null) shortDramaPlayerBridge.releaseAll();
                if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                view.destroy();
                showCustomerPageFailure();
                CustomerDiagnostics.start();
                return true;
            }
        });
    }

    @Override
    protected boolean supportSlideBack() {
        return false;
    }

    /**
     * Goes back in WebView history when possible; if there is none, or the WebView is gone, the
     * activity closes.
     */
    @Override
    protected void backListener(int type) {
        if (!customerNavigation.canUseWebView()) {
            finish();
            return;
        }
        if (wkVBinding.webView.canGoBack()) {
            wkVBinding.webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * On a live room page the back key is sent to the page as an event. It then navigates WebView
     * history or closes when the WebView is gone.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && handleLiveRoomBack()) return true;
        if (!customerNavigation.canUseWebView() && keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && wkVBinding.webView.canGoBack()) {
            wkVBinding.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (handleLiveRoomBack()) return;
        super.onBackPressed();
    }

    /**
     * Applies only on a trusted live room page on the entry origin. It fires a zhongheLiveBack
     * event in the page and consumes the back press, leaving the page to decide what to do.
     */
    private boolean handleLiveRoomBack() {
        if (!liveContainer || wkVBinding == null || wkVBinding.webView == null
                || !isCustomerEntrySessionCurrent() || !isBridgeEnabledForCurrentPage()) return false;
        String page = wkVBinding.webView.getUrl();
        if (!LivePresentationPolicy.isRoom(page) || !sameWebOrigin(initialUrl, page)) return false;
        wkVBinding.webView.evaluateJavascript("window.dispatchEvent(new Event('zhongheLiveBack'))", null);
        return true;
    }

    @Override
    protected void initListener() {
        if (liveContainer && liveMedia != null) {
            wkVBinding.webView.registerHandler("zhongheLive",
                    (data, function) -> liveMedia.request(data, function == null ? null : function::onCallBack));
        }

        if (shortDramaContainer) {
            // Host trust is refreshed before every player request, so the bridge judges the
            // request against the page that is loaded now.
            final BridgeHandler playerRequestHandler = new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    boolean trustedShortDramaPage = isBridgeEnabledForCurrentPage() && isShortDramaPage();
                    shortDramaPlayerBridge.updateHostTrust(true, trustedShortDramaPage);
                    if (function != null) function.onCallBack(shortDramaPlayerTransport.request(data));
                }
            };
            // An alternative entry point for player requests that bypasses the jsbridge callback
            // mechanism. JavascriptInterface methods are called on a WebView background thread, so
            // the work is posted to the UI thread. Payloads over 65536 characters are dropped, and
            // the reply is passed to window.shortDramaPlayerAck as a quoted JS string.
            wkVBinding.webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void request(String data) {
                    if (data == null || data.length() > 65536) return;
                    wkVBinding.webView.post(() -> {
                        if (isFinishing() || isDestroyed() || shortDramaPlayerTransport == null) return;
                        shortDramaPlayerBridge.updateHostTrust(true, isBridgeEnabledForCurrentPage() && isShortDramaPage());
                        String ack = shortDramaPlayerTransport.request(data);
                        wkVBinding.webView.evaluateJavascript(
                                "window.shortDramaPlayerAck&&window.shortDramaPlayerAck(" + JSONObject.quote(ack) + ")",
                                null);
                    });
                }
            }, "shortDramaPlayer");
            // Both handler names route to the same player handler, so pages can call either one.
            wkVBinding.webView.registerHandler("shortDramaPlayer.request", playerRequestHandler);
            wkVBinding.webView.registerHandler("shortDramaPlayer", playerRequestHandler);
            // Stops audio only for a trusted short-drama page and for the session token built from
            // the payload; a missing sourceGeneration becomes -1. The reply always carries a
            // stopped flag, which is false for an untrusted page or a payload that is not valid
            // JSON.
            wkVBinding.webView.registerHandler("shortDramaPlayerEmergencyStop", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    boolean stopped = false;
                    if (isBridgeEnabledForCurrentPage() && isShortDramaPage() && !android.text.TextUtils.isEmpty(data)) {
                        try {
                            JSONObject json = new JSONObject(data);
                            stopped = shortDramaPlayerBridge.emergencyStopAudio(new PlayerSession.Token(
                                    json.optString("pageSessionId"),
                                    json.optString("mediaSessionId"),
                                    json.optLong("sourceGeneration", -1L),
                                    json.optString("episodeId")));
                        } catch (JSONException error) {
                            WKLogUtils.e("shortDrama emergency stop payload invalid: " + error.getMessage());
                        }
                    }
                    if (function != null) {
                        JSONObject response = new JSONObject();
                        try {
                            response.put("stopped", stopped);
                            function.onCallBack(response.toString());
                        } catch (JSONException ignored) {
                            function.onCallBack("{\"stopped\":false}");
                        }
                    }
                }
            });
        }


        // Registered for every entry; ShortDramaOrientationGate decides whether a request counts,
        // based on the container flag and whether the page is a short-drama page.
        wkVBinding.webView.registerHandler("setShortDramaOrientation", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                handleShortDramaOrientation(data, function);
            }
        });

        // 打开应用 JS 调用
        wkVBinding.webView.registerHandler("openApp", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                if (!requireTrustedBridge(function)) return;
                if (android.text.TextUtils.isEmpty(data)) {
                    callbackOpenApp(function, false);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(data);
                    boolean success = openExternalApp(json.optString("url"), json.optString("packageName"));
                    callbackOpenApp(function, success);
                } catch (JSONException e) {
                    WKLogUtils.e("openApp 参数解析失败: " + e.getMessage());
                    callbackOpenApp(function, false);
                }
            }
        });

        // Shares only from the short-drama container, and only https links of at most 4096
        // characters, without user info, on the short-drama host or its subdomains. The title
        // defaults to a fixed string and is cut to 120 characters. The reply is PRESENTED once the
        // chooser opens, or SHARE_UNAVAILABLE on any exception.
        wkVBinding.webView.registerHandler("shortDramaShare", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (!requireTrustedBridge(function)) return;
                try {
                    JSONObject json = new JSONObject(data);
                    String url = json.optString("url");
                    Uri uri = Uri.parse(url);
                    String host = uri.getHost();
                    if (!shortDramaContainer || url.length() > 4096 || !"https".equalsIgnoreCase(uri.getScheme())
                            || uri.getUserInfo() != null || host == null
                            || !host.equalsIgnoreCase("shortdrama.example")
                            && !host.toLowerCase(java.util.Locale.ROOT).endsWith(".shortdrama.example")) {
                        if (function != null) function.onCallBack("{\"ok\":false,\"reason\":\"INVALID_SHARE_URL\"}");
                        return;
                    }
                    String title = json.optString("title", "好剧分享");
                    if (title.length() > 120) title = title.substring(0, 120);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, title);
                    share.putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
                    startActivity(Intent.createChooser(share, "分享短剧"));
                    if (function != null) function.onCallBack("{\"ok\":true,\"state\":\"PRESENTED\"}");
                } catch (Exception ignored) {
                    if (function != null) function.onCallBack("{\"ok\":false,\"reason\":\"SHARE_UNAVAILABLE\"}");
                }
            }
        });



        // 退出 JS 调用
        wkVBinding.webView.registerHandler("quit", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                if (!requireTrustedBridge(function)) return;
                finish();
            }
        });
        // 授权 JS 调用
        wkVBinding.webView.registerHandler("auth", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                if (!requireTrustedBridge(function)) return;

                // 尝试解析 JSON 格式：{"app_id":xxx}
                if (!android.text.TextUtils.isEmpty(data)) {
                    try {
                        JSONObject json = new JSONObject(data);
                        String appId = json.optString("app_id");
                        if (!android.text.TextUtils.isEmpty(appId)) {
                            getAppInfo(appId, function);
                            return;
                        }
                    } catch (JSONException e) {
                        WKLogUtils.e("auth 授权参数解析失败: " + e.getMessage());
                    }
                }

                // 解析失败或 app_id 为空，返回错误
                sendAuthError(function, "invalid_request");
                WKLogUtils.i("WKWebViewBridge", "event=authorization_request, payloadLength="
                        + (data == null ? 0 : data.length()));
            }
        });

        // Returns the channel passed to the activity through intent extras; a missing channelID is
        // sent as JSON null.
        wkVBinding.webView.registerHandler("getChannel", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                if (!requireTrustedBridge(function)) return;
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("channelID", channelID);
                jsonObject.addProperty("channelType", channelType);
                function.onCallBack(jsonObject.toString());
            }
        });
        // Opens the chat with the given channel and closes this page. An empty payload or invalid
        // JSON does nothing and never answers.
        wkVBinding.webView.registerHandler("showConversation", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                if (!requireTrustedBridge(function)) return;
                if (!android.text.TextUtils.isEmpty(data)) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        String channelID = jsonObject.optString("channel_id");
                        byte channelType = (byte) jsonObject.optInt("channel_type");
                        ChatViewMenu chatViewMenu = new ChatViewMenu(WKWebViewActivity.this, channelID, channelType, 0, true);
                        EndpointManager.getInstance().invoke("chat_show_chat_view", chatViewMenu);
                        finish();
                    } catch (JSONException e) {
                        WKLogUtils.e("显示最近会话页面错误");
                    }
                }
            }
        });
        wkVBinding.webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage != null && logRedactedBridgeResponse(consoleMessage.message())) return true;
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onReceivedTitle(final WebView webView, final String title) {
                super.onReceivedTitle(webView, title);
                if (!simpleNavigation && !TextUtils.isEmpty(title) && !"about:blank".equals(title)) {
                    titleTv.setText(title);
                }
            }

            @Override
            public void onProgressChanged(WebView webView, int i) {
                super.onProgressChanged(webView, i);
                if (livePresentation != null && livePresentation.isImmersive()) {
                    wkVBinding.progress.setVisibility(View.GONE);
                    return;
                }
                if (i > 99) {
                    wkVBinding.progress.setVisibility(View.GONE);
                } else {
                    wkVBinding.progress.setVisibility(View.VISIBLE);
                    wkVBinding.progress.setProgress(i);
                }
            }

            //For Android  >= 5.0
            @SuppressLint("NewApi")
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                mUploadCallbackAboveL = valueCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "File Browser"), FILE_CHOOSER_RESULT_CODE);
                return true;
            }
        });
    }

    /**
     * requestId must be a finite whole number. 7 is accepted, while 3.5, "7" or a missing value
     * become -1 before the gate sees them. Null or invalid JSON is rejected as invalid_request. An
     * accepted landscape mode requests sensor landscape and any other accepted mode sensor
     * portrait; if that orientation is already requested, the reason is already_applied and
     * applied stays false.
     */
    private void handleShortDramaOrientation(String data, CallBackFunction function) {
        if (!requireTrustedBridge(function)) return;
        ShortDramaOrientationGate.Decision decision;
        try {
            JSONObject json = new JSONObject(data == null? "" : data);
            Object rawId = json.opt("requestId");
            long requestId = rawId instanceof Number? ((Number) rawId).longValue() : -1L;
            boolean integerRequestId = rawId instanceof Number && !Double.isNaN(((Number) rawId).doubleValue())
                    && !Double.isInfinite(((Number) rawId).doubleValue()) && ((Number) rawId).doubleValue() == requestId;
            decision = shortDramaOrientationGate.evaluate(
                    shortDramaContainer,
                    isShortDramaPage(),
                    json.optString("mode", ""),
                    integerRequestId? requestId : -1L,
                    json.optString("dramaId", ""),
                    json.optString("episodeId", ""));
        } catch (JSONException e) {
            decision = ShortDramaOrientationGate.Decision.rejected("", "invalid_request");
        }
        boolean applied = false;
        String reason = decision.reason;
        if (decision.ok) {
            int target = "landscape".equals(decision.mode)
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            if (getRequestedOrientation() != target) {
                try {
                    setRequestedOrientation(target);
                    applied = true;
                } catch (RuntimeException e) {
                    decision = ShortDramaOrientationGate.Decision.rejected(
                            decision.mode, "orientation_unavailable");
                    reason = decision.reason;
                }
            } else {
                reason = "already_applied";
            }
        }
        callbackShortDramaOrientation(function, decision, applied, reason);
    }

    /**
     * Reports ok, mode, applied and reason to the page. If serializing fails, the error is only
     * logged and the page gets no answer.
     */
    private void callbackShortDramaOrientation(CallBackFunction function,
                                               ShortDramaOrientationGate.Decision decision,
                                               boolean applied,
                                               String reason) {
        if (function == null) return;
        JSONObject response = new JSONObject();
        try {
            response.put("ok", decision.ok);
            response.put("mode", decision.mode);
            response.put("applied", applied);
            response.put("reason", reason);
            function.onCallBack(response.toString());
        } catch (JSONException e) {
            WKLogUtils.e("短剧方向回调序列化失败: " + e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!customerNavigation.canUseWebView() || wkVBinding == null || wkVBinding.webView == null) return;
        wkVBinding.webView.requestLayout();
    }

    /**
     * Restores the orientation recorded on entry, only if one was recorded and it differs from the
     * current request.
     */
    private void restoreEntryOrientation() {
        if (!entryOrientationCaptured || getRequestedOrientation() == entryRequestedOrientation) return;
        try {
            setRequestedOrientation(entryRequestedOrientation);
        } catch (RuntimeException e) {
            WKLogUtils.e("恢复进入短剧前方向失败: " + e.getMessage());
        }
    }

    /**
     * Cancels pending failover and deadlines, leaves the live immersive mode and releases player
     * resources before the activity finishes. Only short drama restores the entry orientation, and
     * only non-short-drama entries end navigation tracking here.
     */
    @Override
    public void finish() {
        cancelDreamSelection();
        dreamFailover.invalidate();
        if (livePresentation != null) livePresentation.apply(false);
        cancelCustomerPageDeadline();
        if (!shortDramaContainer) customerNavigation.exit();
        if (shortDramaContainer) {
            restoreEntryOrientation();
        }
        if (shortDramaPlayerBridge != null) {
            shortDramaPlayerBridge.releaseAll();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (keyboardInsets != null) keyboardInsets.dispose();
        cancelDreamSelection();
        dreamFailover.invalidate();
        if (liveMedia != null) liveMedia.close();
        com.chat.base.config.WKConfig.getInstance().removeBusinessSessionListener(businessSessionInvalidated);
        businessBootstrapSequence++;

        abandonDreamAuthorizations();
        if (dreamStatusCheck != null) dreamStatusCheck.cancel();
        dreamStatusCheck = null;
        customerWebEvent("web_exit", 0);
        cancelCustomerPageDeadline();
        customerNavigation.exit();
        CustomerDiagnostics.start();
        if (shortDramaPlayerBridge != null) {
            shortDramaPlayerBridge.releaseAll();
        }
        super.onDestroy();
    }

    /**
     * Recognizes jsbridge response envelopes that have both responseId and responseData. The
     * payload is classified as an authorization error, an auth-code success, a token-bearing
     * callback or a plain callback. Only that label, a known error type and the payload length are
     * logged, and returning true suppresses the original console line.
     */
    private boolean logRedactedBridgeResponse(String message) {
        if (android.text.TextUtils.isEmpty(message)) return false;
        try {
            JSONObject envelope = new JSONObject(message);
            if (!envelope.has("responseId") || !envelope.has("responseData")) return false;
            String payload = envelope.optString("responseData", "");
            String event = "bridge_callback";
            String errorType = "none";
            if (!android.text.TextUtils.isEmpty(payload)) {
                try {
                    JSONObject response = new JSONObject(payload);
                    if (response.has("error")) {
                        event = "authorization_error";
                        errorType = knownAuthErrorType(response.optString("error"));
                    } else if (response.has("code")) event = "authorization_success";
                    else if (response.has("token") || response.has("accessToken")
                            || response.has("access_token")) event = "sensitive_callback";
                } catch (JSONException ignored) {
                }
            }
            WKLogUtils.i("WKWebViewBridge", "event=" + event + ", errorType=" + errorType
                    + ", payloadLength=" + payload.length());
            return true;
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * Only the five known error codes appear in logs; any other value becomes "unknown", so
     * arbitrary page text is not logged.
     */
    private String knownAuthErrorType(String value) {
        if ("invalid_request".equals(value) || "user_cancelled".equals(value)
                || "app_info_failed".equals(value) || "auth_code_failed".equals(value)
                || "authorization_failed".equals(value)) return value;
        return "unknown";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (mUploadMessage == null && mUploadCallbackAboveL == null) return;
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            if (mUploadCallbackAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || mUploadCallbackAboveL == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        mUploadCallbackAboveL.onReceiveValue(results);
        mUploadCallbackAboveL = null;
    }

    @Override
    protected void onPause() {
        dreamHostForeground = false;
        cancelDreamSelection();
        if (liveMedia != null) liveMedia.onPause();
        if (isDreamFactoryEntry()) {
            if (dreamFailover.isSelecting()) {
                dreamFailover.invalidate();
                showCustomerPageFailureWithoutFailover();
            }
            dreamAccountValidated = false;
            abandonDreamAuthorizations();
            wkVBinding.webView.setVisibility(View.INVISIBLE);
            if (dreamStatusCheck != null) dreamStatusCheck.cancel();
            dreamStatusCheck = null;
        }
        updateShortDramaHostAudioInterruption(ShortDramaPlayerBridge.HostAudioInterruption.LIFECYCLE, true);
        if (customerNavigation.canUseWebView()) wkVBinding.webView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (liveMedia != null) liveMedia.onStop();
        super.onStop();
    }

    @Override
    protected void onResume() {
        dreamHostForeground = true;
        if (liveMedia != null) liveMedia.onResume();
        if (isBusinessEntry() && !isCustomerEntrySessionCurrent()) {
            disableBridgeForNavigation();
            wkVBinding.webView.stopLoading();
            wkVBinding.webView.setVisibility(View.INVISIBLE);
            finish();
            super.onResume();
            return;
        }
        if (isDreamFactoryEntry()) {
            super.onResume();
            validateDreamPage(() -> {
                wkVBinding.webView.onResume();
                if (!dreamPageLoaded) {
                    beginCustomerPageLoad(initialUrl);
                    loadSessionPage(initialUrl);
                    dreamPageLoaded = true;
                }
                if (businessStoragePreparing) return;
                if (mainFrameFailed) showCustomerPageFailure();
                else {
                    wkVBinding.webView.setVisibility(View.VISIBLE);
                    wkVBinding.businessStatePanel.setVisibility(View.GONE);
                }
            });
            return;
        }
        if (!customerNavigation.canUseWebView()) {
            super.onResume();
            return;
        }
        updateShortDramaHostAudioInterruption(ShortDramaPlayerBridge.HostAudioInterruption.LIFECYCLE, false);
        if (shortDramaPlayerBridge != null) {
            shortDramaPlayerBridge.updateHostTrust(shortDramaContainer, isShortDramaPage());
        }
        wkVBinding.webView.onResume();
        requestPageReload(ShortDramaWebViewPolicy.ReloadTrigger.RESUME, wkVBinding.webView.getUrl());
        super.onResume();
    }

    /**
     * Only one check runs at a time; a call made while one is pending is dropped together with its
     * action. ALLOW runs the action only if both the check and the session are still current.
     * LOGOUT finishes and logs out, STALE finishes, and any other outcome shows a failure panel
     * whose retry runs the validation again with the same action.
     */
    private void validateDreamPage(Runnable allowedAction) {
        if (dreamStatusCheck != null || isFinishing() || isDestroyed()) return;
        if (!isCustomerEntrySessionCurrent() || !customerNavigation.canUseWebView()) {
            finish();
            return;
        }
        wkVBinding.webView.setVisibility(View.INVISIBLE);
        dreamAccountValidated = false;
        AccountStatusCheck check = new AccountStatusCheck();
        dreamStatusCheck = check;
        check.start(decision -> runOnUiThread(() -> {
            if (dreamStatusCheck != check || isFinishing() || isDestroyed()) return;
            dreamStatusCheck = null;
            if (decision == AccountStatusGate.Decision.ALLOW && check.isCurrent()
                    && isCustomerEntrySessionCurrent()) {
                dreamAccountValidated = true;
                allowedAction.run();
            } else if (decision == AccountStatusGate.Decision.LOGOUT) {
                wkVBinding.webView.stopLoading();
                disableBridgeForNavigation();
                finish();
                check.logout();
            } else if (decision == AccountStatusGate.Decision.STALE) {
                finish();
            } else {
                wkVBinding.webView.stopLoading();
                showCustomerPageFailureWithoutFailover();
                wkVBinding.businessStateMessage.setText("账号状态暂时无法核验，请重试");
                wkVBinding.businessStatePrimary.setText(R.string.business_state_retry);
                wkVBinding.businessStatePrimary.setOnClickListener(v -> validateDreamPage(allowedAction));
            }
        }));
    }

    /**
     * The live controller gets only non-lifecycle interruptions, because it handles pause and
     * resume itself. The player bridge gets every start and end.
     */
    public void updateShortDramaHostAudioInterruption(ShortDramaPlayerBridge.HostAudioInterruption source, boolean active) {
        if (liveMedia != null && source != ShortDramaPlayerBridge.HostAudioInterruption.LIFECYCLE) {
            liveMedia.onHostAudioInterruption(source.name(), active);
        }
        if (shortDramaPlayerBridge == null) return;
        if (active) shortDramaPlayerBridge.onHostAudioInterruptionStarted(source);
        else shortDramaPlayerBridge.onHostAudioInterruptionEnded(source);
    }

    /**
     * True only when the WebView is alive, the state shell is in use and the current URL's host is
     * the short-drama host or one of its subdomains.
     */
    private boolean isShortDramaPage() {
        if (!customerNavigation.canUseWebView()) return false;
        if (!usesShortDramaStateShell() || wkVBinding == null || wkVBinding.webView == null) return false;
        String currentUrl = wkVBinding.webView.getUrl();
        if (android.text.TextUtils.isEmpty(currentUrl)) return false;
        String host = Uri.parse(currentUrl).getHost();
        return host != null && (host.equalsIgnoreCase("shortdrama.example")
                || host.endsWith(".shortdrama.example"));
    }

    /**
     * 获取应用信息
     *
     * @param appId    应用 ID
     * @param function 授权结果回调
     */
    private void getAppInfo(String appId, CallBackFunction function) {
        final long operationGeneration = ++liveAppInfoGeneration;
        SessionBoundAuthorization authorization = captureDreamAuthorization();
        if (!continueAuthorization(authorization)) return;
        CallBackFunction guardedFunction = authorization == null ? function : payload ->
                authorization.runIfCurrent(() -> {
                    if (function != null) function.onCallBack(payload);
                });
        if (usesPersistentBusinessAuthorization() && BusinessAuthorizationStore.isRemembered(appId)) {
            requestRememberedAuthorization(appId, guardedFunction, authorization);
            return;
        }
        if (liveContainer) {
            requestLiveAppInfo(appId, guardedFunction, authorization, operationGeneration, 0);
            return;
        }
        WKAppModel.Companion.getInstance().getAppInfo(appId, (code, msg, appInfo) -> {
            if (!continueAuthorization(authorization)) return;
            if (code == 200) {
                authDialog(appInfo, guardedFunction, authorization);
            } else {
                if (!android.text.TextUtils.isEmpty(msg)) {
                    showToast(msg);
                }
                sendAuthError(guardedFunction, "app_info_failed");
            }
        });
    }

    /**
     * The delivered flag makes each request act on one result only. Codes -1, 408, 429, 500, 502,
     * 503 and 504 on the first attempt retry once after 300 ms; a second failure, or any other
     * code, returns app_info_failed.
     */
    private void requestLiveAppInfo(String appId, CallBackFunction function,
                                    SessionBoundAuthorization authorization, long operationGeneration,
                                    int attempt) {
        if (operationGeneration != liveAppInfoGeneration || !continueAuthorization(authorization)) return;
        boolean[] delivered = {false};
        WKAppModel.Companion.getInstance().getAppInfo(appId, (code, msg, appInfo) -> {
            if (delivered[0] || operationGeneration != liveAppInfoGeneration
                    || !continueAuthorization(authorization)) return;
            delivered[0] = true;
            if (code == 200 && appInfo != null) {
                authDialog(appInfo, function, authorization);
            } else if (attempt == 0 && (code == -1 || code == 408 || code == 429 || code == 500
                    || code == 502 || code == 503 || code == 504)) {
                // 临时性错误只重试一次
                customerPageHandler.postDelayed(
                        () -> requestLiveAppInfo(appId, function, authorization, operationGeneration, 1), 300);
            } else {
                sendAuthError(function, "app_info_failed");
            }
        });
    }

    /**
     * Returns null outside business entries, which leaves those calls unguarded. The session reads
     * live WKConfig values, so the authorization stops being current after a logout, a token
     * change, navigation or loss of bridge trust. It is kept in dreamAuthorizations so later
     * cleanup can cancel it.
     */
    private SessionBoundAuthorization captureDreamAuthorization() {
        if (!isBusinessEntry()) return null;
        SessionBoundAuthorization authorization = new SessionBoundAuthorization(
                new SessionBoundAuthorization.Session() {
                    @Override
                    public String uid() {
                        return com.chat.base.config.WKConfig.getInstance().getUid();
                    }

                    @Override
                    public String token() {
                        return com.chat.base.config.WKConfig.getInstance().getToken();
                    }

                    @Override
                    public long generation() {
                        return com.chat.base.config.WKConfig.getInstance().getSessionGeneration();
                    }

                    @Override
                    public boolean canAuthorize() {
                        return !isFinishing() && !isDestroyed()
                                && (!isDreamFactoryEntry() || dreamAccountValidated)
                                && isBridgeEnabledForCurrentPage();
                    }
                });
        dreamAuthorizations.add(authorization);
        return authorization;
    }

    /**
     * A null authorization always passes; otherwise running an empty action reports whether the
     * authorization is still current.
     */
    private boolean continueAuthorization(SessionBoundAuthorization authorization) {
        return authorization == null || authorization.runIfCurrent(() -> {});
    }

    /**
     * Runs the effect only while the authorization is current, or always when there is none, and
     * reports whether it ran.
     */
    private boolean runAuthorizationEffect(SessionBoundAuthorization authorization, Runnable effect) {
        if (authorization != null) return authorization.runIfCurrent(effect);
        effect.run();
        return true;
    }

    /**
     * Cancels and forgets every authorization captured for this activity, so none of their
     * callbacks can act afterwards.
     */
    private void abandonDreamAuthorizations() {
        for (SessionBoundAuthorization authorization : dreamAuthorizations) authorization.cancel();
        dreamAuthorizations.clear();
    }

    /**
     * Asks for an auth code without showing the dialog. On success the page receives the same
     * value as both code and authcode, and nothing is sent if the bridge has closed meanwhile. Any
     * failure forgets the remembered app, so the next request shows the authorization prompt
     * again, and then reports auth_code_failed.
     */
    private void requestRememberedAuthorization(String appId, CallBackFunction function, SessionBoundAuthorization authorization) {
        if (!continueAuthorization(authorization)) return;
        WKAppModel.Companion.getInstance().getAuthCode(appId, (code, msg, authInfo) -> {
            if (!continueAuthorization(authorization)) return;
            if (authInfo != null && !android.text.TextUtils.isEmpty(authInfo.getAuthcode())) {
                if (!isBridgeEnabledForCurrentPage()) return;
                JSONObject resultJson = new JSONObject();
                try {
                    resultJson.put("code", authInfo.getAuthcode());
                    resultJson.put("authcode", authInfo.getAuthcode());
                    if (usesShortDramaStateShell()) renderBusinessState(businessPageState.content());
                    dispatchAuthCallback(function, resultJson.toString());
                    return;
                } catch (JSONException e) {
                    WKLogUtils.e("静默授权码回调JSON序列化失败: " + e.getMessage());
                }
            }
            if (!runAuthorizationEffect(authorization, () -> BusinessAuthorizationStore.forget(appId))) return;
            if (!android.text.TextUtils.isEmpty(msg)) {
                showToast(msg);
            }
            sendAuthError(function, "auth_code_failed");
        });
    }

    /**
     * The choice to remember an app is stored for state-shell containers and the dream entry;
     * plain web pages always show the dialog.
     */
    private boolean usesPersistentBusinessAuthorization() {
        return usesShortDramaStateShell() || isDreamFactoryEntry();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (liveMedia != null) liveMedia.permissionsResult(requestCode);
    }

    /**
     * Replies with an error code and a readable message. The state shell also switches to the
     * authorization-failed state, except for user cancellation and invalid requests, where the
     * page stays as it is.
     */
    private void sendAuthError(CallBackFunction function, String error) {
        if (function == null) {
            return;
        }
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("error", error);
            resultJson.put("message", getAuthErrorMessage(error));
            dispatchAuthCallback(function, resultJson.toString());
            if (usesShortDramaStateShell()
                    && !"user_cancelled".equals(error)
                    && !"invalid_request".equals(error)) {
                renderBusinessState(businessPageState.authorizationFailed());
            }
        } catch (JSONException e) {
            WKLogUtils.e("授权失败回调JSON序列化失败: " + e.getMessage());
            dispatchAuthCallback(function, "{\"error\":\"authorization_failed\",\"message\":\"授权失败，请重试\"}");
        }
    }

    /**
     * Codes without their own message, such as auth_code_failed and authorization_failed, get the
     * generic retry message.
     */
    private String getAuthErrorMessage(String error) {
        if ("user_cancelled".equals(error)) {
            return "已取消授权";
        }
        if ("invalid_request".equals(error)) {
            return "授权请求无效，请重新进入";
        }
        if ("app_info_failed".equals(error)) {
            return "无法获取应用信息，请重试";
        }
        return "授权失败，请重试";
    }

    /**
     * Trust is checked before posting, after posting and after the script runs, so a navigation in
     * between drops the reply. The script first calls WebViewJavascriptBridge.init when the page
     * defines it, guarded by a try, before the callback is delivered.
     */
    private void dispatchAuthCallback(CallBackFunction function, String resultJson) {
        if (function == null || !isBridgeEnabledForCurrentPage()) return;
        wkVBinding.webView.post(() -> {
            if (!isBridgeEnabledForCurrentPage()) return;
            String js = "(function(){var b=window.WebViewJavascriptBridge;if(b&&typeof b.init==='function'){try{b.init(function(){});}catch(e){}}})()";
            wkVBinding.webView.evaluateJavascript(js, ignored -> {
                if (isBridgeEnabledForCurrentPage()) function.onCallBack(resultJson);
            });
        });
    }

    /**
     * 显示授权弹窗
     */
    private void authDialog(AppInfo appInfo, CallBackFunction function, SessionBoundAuthorization authorization) {
        if (!continueAuthorization(authorization)) return;
        if (usesShortDramaStateShell()) {
            showBusinessAuthorization(appInfo, function, authorization);
            return;
        }
        View inflate = LayoutInflater.from(this).inflate(R.layout.auth_dialog_layout, wkVBinding.webView, false);
        TextView appNameTv = inflate.findViewById(R.id.appNameTv);
        AvatarView appIV = inflate.findViewById(R.id.appIV);
        TextView nameTv = inflate.findViewById(R.id.nameTv);
        TextView descTv = inflate.findViewById(R.id.descTv);
        AvatarView avatarView = inflate.findViewById(R.id.avatarView);
        descTv.setText(String.format(getString(R.string.str_request_desc), getString(R.string.app_name)));
        appNameTv.setText(resolveAuthAppName(appInfo));
        String appLogo = appInfo == null ? "" : appInfo.getApp_logo();
        if (TextUtils.isEmpty(appLogo)){
            appIV.setVisibility(View.GONE);
        }else {
            appIV.setSize(30);
            GlideUtils.getInstance().showImg(this, WKApiConfig.getShowUrl(appLogo), appIV.imageView);
        }
        avatarView.setSize(40);
        // When the user's own channel is not cached, a temporary channel is built from the uid and
        // the stored user name, falling back to the uid.
        WKChannel wkChannel = WKIM.getInstance().getChannelManager().getChannel(WKConfig.getInstance().getUid(), WKChannelType.PERSONAL);
        if (wkChannel == null) {
            wkChannel = new WKChannel();
            wkChannel.channelID = WKConfig.getInstance().getUid();
            wkChannel.channelType = WKChannelType.PERSONAL;
            wkChannel.channelName = WKConfig.getInstance().getUserInfo() != null ? WKConfig.getInstance().getUserInfo().name : WKConfig.getInstance().getUid();
        }
        avatarView.showAvatar(wkChannel);
        nameTv.setText(wkChannel.channelName);
        BottomSheet bottomSheet = new BottomSheet(this, true);
        if (authorization != null) authorization.onAbandon(() -> {
            bottomSheet.setDelegate(null);
            bottomSheet.dismissInternal();
        });
        AtomicBoolean authorizationSubmitting = new AtomicBoolean(false);
        bottomSheet.setCustomView(inflate);
        inflate.findViewById(R.id.cancelBtn).setOnClickListener(v -> {
            if (!continueAuthorization(authorization)) return;
            bottomSheet.setDelegate(null);
            bottomSheet.dismissInternal();
            sendAuthError(function, "user_cancelled");
        });
        View sureBtn = inflate.findViewById(R.id.sureBtn);
        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!continueAuthorization(authorization)) return;
                if (!isBridgeEnabledForCurrentPage()) {
                    bottomSheet.setDelegate(null);
                    bottomSheet.dismissInternal();
                    return;
                }
                if (!authorizationSubmitting.compareAndSet(false, true)) {
                    return;
                }
                v.setEnabled(false);
                WKAppModel.Companion.getInstance().getAuthCode(appInfo.getApp_id(), new WKAppModel.IAuth() {
                    @Override
                    public void onResult(int code, String msg, AuthInfo authInfo) {
                        if (!continueAuthorization(authorization)) return;
                        if (authInfo != null && !android.text.TextUtils.isEmpty(authInfo.getAuthcode())) {
                            JSONObject resultJson = new JSONObject();
                            try {
                                resultJson.put("code", authInfo.getAuthcode());
                                resultJson.put("authcode", authInfo.getAuthcode());
                                // The app is remembered before the page gets the code; if the
                                // authorization has meanwhile become stale, the method returns and
                                // the code is never delivered.
                                if (usesPersistentBusinessAuthorization() && !runAuthorizationEffect(
                                        authorization, () -> BusinessAuthorizationStore.remember(appInfo.getApp_id()))) return;
                                bottomSheet.setDelegate(null);
                                bottomSheet.dismissInternal();
                                dispatchAuthCallback(function, resultJson.toString());
                            } catch (JSONException e) {
                                WKLogUtils.e("授权码回调JSON序列化失败: " + e.getMessage());
                                bottomSheet.setDelegate(null);
                                bottomSheet.dismissInternal();
                                sendAuthError(function, "authorization_failed");
                            }
                        } else {
                            if (!android.text.TextUtils.isEmpty(msg)) {
                                authorizationSubmitting.set(false);
                                v.setEnabled(true);
                                showToast(msg);
                                sendAuthError(function, "auth_code_failed");
                            } else {
                                authorizationSubmitting.set(false);
                                v.setEnabled(true);
                                sendAuthError(function, "auth_code_failed");
                            }
                        }
                    }
                });
            }
        });
        bottomSheet.setOpenNoDelay(false);
        bottomSheet.setDelegate(new BottomSheet.BottomSheetDelegateInterface() {
            @Override
            public void onOpenAnimationStart() {

            }

            @Override
            public void onOpenAnimationEnd() {

            }

            @Override
            public boolean canDismiss() {
                return false;
            }
        });
        // The sheet is shown only if the authorization is still current once it has been built.
        if (continueAuthorization(authorization)) bottomSheet.show();
    }

    /**
     * Uses the app's trimmed name, then the trimmed module name, then the current title, then the
     * default host title.
     */
    private String resolveAuthAppName(@Nullable AppInfo appInfo) {
        String appName = appInfo == null ? "" : appInfo.getApp_name();
        if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(appName.trim())) return appName.trim();
        String moduleName = getIntent().getStringExtra(EXTRA_MODULE_NAME);
        if (!TextUtils.isEmpty(moduleName) && !TextUtils.isEmpty(moduleName.trim())) return moduleName.trim();
        if (titleTv != null && !TextUtils.isEmpty(titleTv.getText())) return titleTv.getText().toString();
        return getString(R.string.web_host_default_title);
    }

    /**
     * The primary button requests the code once at a time and shows the page content on success.
     * The return button reports user_cancelled and closes the activity. Both actions are set
     * before renderBusinessState, which keeps them only for the AUTHORIZATION state.
     */
    private void showBusinessAuthorization(AppInfo appInfo, CallBackFunction function,
                                           SessionBoundAuthorization authorization) {
        AtomicBoolean submitting = new AtomicBoolean(false);
        businessPrimaryAction = () -> {
            if (!continueAuthorization(authorization) || !isBridgeEnabledForCurrentPage()
                    || !submitting.compareAndSet(false, true)) return;
            wkVBinding.businessStatePrimary.setEnabled(false);
            WKAppModel.Companion.getInstance().getAuthCode(appInfo.getApp_id(), (code, msg, authInfo) -> {
                if (!continueAuthorization(authorization)) return;
                wkVBinding.businessStatePrimary.setEnabled(true);
                if (authInfo != null && !android.text.TextUtils.isEmpty(authInfo.getAuthcode())) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("code", authInfo.getAuthcode());
                        result.put("authcode", authInfo.getAuthcode());
                        if (usesPersistentBusinessAuthorization() && !runAuthorizationEffect(
                                authorization, () -> BusinessAuthorizationStore.remember(appInfo.getApp_id()))) return;
                        renderBusinessState(businessPageState.content());
                        dispatchAuthCallback(function, result.toString());
                        return;
                    } catch (JSONException error) {
                        WKLogUtils.e("授权码回调JSON序列化失败: " + error.getMessage());
                    }
                }
                submitting.set(false);
                sendAuthError(function, "auth_code_failed");
            });
        };
        businessReturnAction = () -> {
            if (!continueAuthorization(authorization)) return;
            sendAuthError(function, "user_cancelled");
            finish();
        };
        renderBusinessState(businessPageState.authorization());
    }


}
