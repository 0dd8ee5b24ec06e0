/*
 * Shows a short-drama web page in a WebView layered over a native video player. The container
 * appears only while the fragment is resumed, the business session is current, and either the app
 * config or a fetched remote manifest enables the feature. openContainer builds the container and
 * registers a web message listener; through it the page sends player, share and route commands,
 * which are checked and then answered through a page-side ack callback. The session token and any
 * pending episode route are injected once a trusted page finishes loading. onPause only suspends
 * the container; clearContainer tears it down and bumps containerEpoch so callbacks from the old
 * WebView or player are ignored.
 */
package com.chat.uikit.fragment;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.chat.base.config.WKConfig;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.base.entity.WKAPPConfig;
import com.chat.base.player.AliyunPlayerRuntime;
import com.chat.base.player.ShortDramaPlayerBridge;
import com.chat.base.player.ShortDramaPlayerTransport;
import com.chat.base.webview.RongYanShortDramaLinks;
import com.chat.uikit.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShortDramaFragment extends Fragment {
    /**
     * Holds the token captured together with a session generation; current() compares it against
     * WKConfig, so clearing it makes current() and trusted() fail at once.
     */
    private final ShortDramaSession session = new ShortDramaSession();
    /**
     * One shared Runnable instance, so removeCallbacks in sessionChanged and onDestroyView can
     * drop an already queued refresh before another is posted.
     */
    private final Runnable sessionRefresh = this::refreshBusinessSession;
    /**
     * begin() hands out a generation that owns(), finish() and cancel() check, so only the latest
     * fetch that was not cancelled applies its result; fetchManifest skips when begin() returns 0.
     */
    private final ShortDramaManifestFlight manifestFlight = new ShortDramaManifestFlight();
    private FrameLayout root;
    private WebView web;
    private ShortDramaPlayerBridge player;
    private ShortDramaPlayerTransport transport;
    /**
     * Volatile because the manifest worker thread reads it between network steps.
     */
    private volatile boolean visible;
    /**
     * Set only by the manifest result callback on the main thread, and reset by clearContainer.
     */
    private boolean manifestValid;
    private boolean loaded;
    /**
     * ownerGeneration and ownerUid record which session the current WebView was built for;
     * clearContainer resets them to -1 and null.
     */
    private long ownerGeneration;
    private String ownerUid;
    /**
     * Origins allowed for media source URLs; reset to the single default origin on clear and
     * replaced with an unmodifiable set after a manifest fetch.
     */
    private Set<String> mediaOrigins = Collections.singleton("https://api.drama.example");
    /**
     * pendingRouteId is a random id that changes only when a different parsable link appears, so
     * reopening keeps the same id until the page confirms the route.
     */
    private String pendingLink, pendingRouteId;
    private long eventSequence;
    /**
     * Incremented on every container build and every clear; callbacks capture it and drop their
     * work if it has moved on.
     */
    private long containerEpoch;
    /**
     * Volatile so that clearContainer on the main thread can disconnect a request started by the
     * worker thread.
     */
    private volatile HttpsURLConnection manifestConnection;

    /**
     * If the existing WebView still belongs to the current uid and generation, it is kept and only
     * reopened when visible, which captures and injects the new token. Otherwise it is torn down
     * and rebuilt if visible.
     */
    private void refreshBusinessSession() {
        if (root == null) return;
        if (web != null && ownerCurrent()) {
            if (visible) openContainer();
            return;
        }
        clearContainer();
        if (visible) openContainer();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        root = new FrameLayout(requireContext());
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Registered here and removed in onDestroyView; the placeholder stays until onResume opens
        // a container.
        WKConfig.getInstance().addBusinessSessionListener(sessionChanged);
        unavailable();
        return root;
    }

    /**
     * Replaces everything in root with the placeholder text; it runs on view creation and at the
     * end of every clear.
     */
    private void unavailable() {
        if (root == null) return;
        root.removeAllViews();
        TextView message = new TextView(requireContext());
        message.setGravity(Gravity.CENTER);
        message.setTextSize(17);
        message.setText("短剧暂未开放");
        root.addView(message, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Unlike ownerCurrent, this needs visibility and a matching captured token, so it turns false
     * on pause and as soon as sessionChanged clears the session.
     */
    private boolean current() {
        WKConfig config = WKConfig.getInstance();
        WKAPPConfig app = config.getAppConfig();
        return ShortDramaVisibility.allowed() && visible && !config.isLoggingOut()
                && session.matches(config.getToken(), config.getSessionGeneration()) && app != null
                && ShortDramaTrust.effective(app.shortdrama_enabled, app.shortdrama_url, manifestValid);
    }

    /**
     * Adds to current() that the page has finished loading and that the WebView's present URL
     * still passes the allow check.
     */
    private boolean trusted() {
        return current() && loaded && web != null && ShortDramaTrust.allowed(web.getUrl());
    }

    /**
     * Checks the recorded WebView owner against live config without visibility or the captured
     * token. The message listener and page callbacks use it, so a paused page can still reach the
     * stop-only branch.
     */
    private boolean ownerCurrent() {
        WKConfig config = WKConfig.getInstance();
        WKAPPConfig app = config.getAppConfig();
        return ShortDramaVisibility.allowed() && ownerGeneration == config.getSessionGeneration()
                && Objects.equals(ownerUid, config.getUid()) && !config.isLoggingOut()
                && !config.getToken().isEmpty() && app != null
                && ShortDramaTrust.effective(app.shortdrama_enabled, app.shortdrama_url, manifestValid);
    }

    /**
     * When visible, drops a container that is no longer current and builds one if none exists.
     */
    public void refreshConfiguration() {
        if (!visible) return;
        if (web != null && !current()) clearContainer();
        if (web == null) openContainer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before opening because current() and fetchManifest both require visibility.
        visible = true;
        openContainer();
    }

    private void openContainer() {
        // The stored link is read again on every open, and a new route id is minted only when the
        // link parses and differs from the one already pending.
        String link = WKSharedPreferencesUtil.getInstance().getSP("rongyan_pending_shortdrama_link");
        if (RongYanShortDramaLinks.destination(link) != null && !link.equals(pendingLink)) {
            pendingLink = link;
            pendingRouteId = UUID.randomUUID().toString();
        }
        WKConfig config = WKConfig.getInstance();
        WKAPPConfig app = config.getAppConfig();
        if (root == null || app == null) return;
        if (!ShortDramaVisibility.allowed()) {
            clearContainer();
            return;
        }
        // An existing WebView is reused only for the same uid and generation and an allowed URL.
        // Otherwise it is cleared and a fresh one is built below.
        if (web != null) {
            if (ownerGeneration != config.getSessionGeneration() || !Objects.equals(ownerUid, config.getUid())
                    || !ShortDramaTrust.allowed(web.getUrl())) clearContainer();
            else {
                // Recaptures the token that suspendContainer cleared; without this, current()
                // would fail and the resumed container would be torn down.
                session.capture(config.getToken(), config.getSessionGeneration());
                if (!current()) {
                    clearContainer();
                    return;
                }
                web.onResume();
                // Ends the lifecycle interruption that suspendContainer started.
                if (player != null) player.onHostAudioInterruptionEnded(
                        ShortDramaPlayerBridge.HostAudioInterruption.LIFECYCLE);
                injectSession(web);
                return;
            }
        }
        // Without a server-side config, the remote manifest decides whether the feature is enabled.
        if (ShortDramaTrust.absent(app.shortdrama_enabled, app.shortdrama_url) && !manifestValid) {
            fetchManifest();
            return;
        }
        // A disabled feature, no web message listener support, a logout in progress or an empty
        // token all leave the placeholder in place.
        if (!ShortDramaTrust.effective(app.shortdrama_enabled, app.shortdrama_url, manifestValid)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                || config.isLoggingOut() || config.getToken().isEmpty()) return;

        session.capture(config.getToken(), config.getSessionGeneration());
        ownerUid = config.getUid();
        ownerGeneration = config.getSessionGeneration();
        // The black layer for the native player goes in first, so the transparent WebView sits
        // above it.
        root.removeAllViews();
        FrameLayout layer = new FrameLayout(requireContext());
        layer.setBackgroundColor(Color.BLACK);
        root.addView(layer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web = new WebView(requireContext());
        web.setBackgroundColor(Color.TRANSPARENT);
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Captured for the callbacks below. For example, after a clear and rebuild containerEpoch
        // moves from 1 to 2, so events captured with 1 are dropped.
        WebView ownedWeb = web;
        long ownedEpoch = ++containerEpoch;
        // Player events are posted to root's thread and forwarded only while the same WebView and
        // epoch are live and trusted() holds; each carries the next eventSequence and
        // elapsedRealtime.
        player = AliyunPlayerRuntime.createBridge(requireContext(), "rongyan", layer, event -> {
            if (root != null) root.post(() -> {
                if (web != ownedWeb || containerEpoch != ownedEpoch || !trusted()) return;
                ownedWeb.evaluateJavascript("window.shortDramaPlayerEvent&&window.shortDramaPlayerEvent(" + ShortDramaPlayerTransport.event(event, ++eventSequence, SystemClock.elapsedRealtime()) + ")", null);
            });
        });
        transport = new ShortDramaPlayerTransport(player);
        // The page needs JavaScript; DOM storage, file and content access are disabled, and mixed
        // content is blocked.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setUserAgentString(web.getSettings().getUserAgentString() + " RongYan/ShortDrama Android");
        web.getSettings().setDomStorageEnabled(false);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The listener is limited to one origin, and the lambda checks the origin again along with
        // main frame, owner, load state and URL before handling anything.
        WebViewCompat.addWebMessageListener(web, "rongyanNativePlayer", Collections.singleton("https://api.drama.example"),
                (view, message, sourceOrigin, isMainFrame, reply) -> {
            if (view != web || view != ownedWeb || containerEpoch != ownedEpoch || !isMainFrame
                    || !"https://api.drama.example".equals(sourceOrigin.toString())
                    || !ownerCurrent() || web == null || !loaded || !ShortDramaTrust.allowed(web.getUrl())) return;
            String data = message.getData();
            // Null data and messages over 65536 characters are dropped without any ack.
            if (data == null || data.length() > 65536) return;
            player.updateHostTrust(true, true);
            String ack;
            try {
                JSONObject request = new JSONObject(data);
                // While the host is not in the foreground only requests that stop playback are accepted.
                if (!trusted()) {
                    JSONObject intent = request.optJSONObject("payload") == null
                            ? null : request.optJSONObject("payload").optJSONObject("intent");
                    boolean accepted = "stopAudio".equals(request.optString("command"))
                            || "setIntent".equals(request.optString("command")) && intent != null
                            && Boolean.FALSE.equals(intent.opt("play"));
                    ack = new JSONObject().put("requestId", request.optString("requestId"))
                            .put("accepted", accepted)
                            .put("errorCode", accepted ? JSONObject.NULL : "HOST_BACKGROUND").toString();
                    web.evaluateJavascript("window.shortDramaPlayerAck&&window.shortDramaPlayerAck("
                            + JSONObject.quote(ack) + ")", null);
                    return;
                }
                // Accepted only when routeId matches, the pending link still equals the stored
                // one, and the link rebuilt from dramaId and episodeId equals it. Clearing the
                // stored link then keeps the route from being injected again; otherwise the ack
                // carries STALE_ROUTE.
                if ("openEpisodeConsumed".equals(request.optString("command"))) {
                    JSONObject payload = request.optJSONObject("payload");
                    String saved = WKSharedPreferencesUtil.getInstance().getSP("rongyan_pending_shortdrama_link");
                    boolean accepted = payload != null && pendingRouteId != null
                            && pendingRouteId.equals(payload.optString("routeId"))
                            && pendingLink != null && pendingLink.equals(saved)
                            && pendingLink.equals(ShortDramaTrust.shareLink(
                            payload.optString("dramaId"), payload.optString("episodeId")));
                    if (accepted) {
                        WKSharedPreferencesUtil.getInstance().putSP("rongyan_pending_shortdrama_link", "");
                        pendingLink = null;
                        pendingRouteId = null;
                    }
                    ack = new JSONObject().put("requestId", request.optString("requestId"))
                            .put("accepted", accepted)
                            .put("errorCode", accepted ? JSONObject.NULL : "STALE_ROUTE").toString();
                } else if ("shareDrama".equals(request.optString("command"))) {
                    JSONObject payload = request.optJSONObject("payload");
                    String dramaLink = payload == null ? null : ShortDramaTrust.shareLink(
                            payload.optString("dramaId"), payload.optString("episodeId"));
                    String title = payload == null ? null : ShortDramaTrust.shareTitle(
                            payload.optString("title"), session.token());
                    String action = payload == null ? "" : payload.optString("action");
                    JSONObject ackPayload = new JSONObject().put("requestId", request.optString("requestId"));
                    if (dramaLink == null || title == null || !"copy".equals(action) && !"system".equals(action)) {
                        ackPayload.put("accepted", false).put("errorCode", "INVALID_SHARE_PAYLOAD");
                    } else if ("copy".equals(action)) {
                        ClipboardManager clipboard = (ClipboardManager) requireContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard == null) {
                            ackPayload.put("accepted", false).put("errorCode", "SHARE_UNAVAILABLE");
                        } else {
                            // The copied text is the title, a newline, then the link.
                            clipboard.setPrimaryClip(ClipData.newPlainText(
                                    "融言短剧", title + "\n" + dramaLink));
                            ackPayload.put("accepted", true).put("status", "copied");
                        }
                    } else {
                        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
                        send.putExtra(Intent.EXTRA_SUBJECT, title)
                                .putExtra(Intent.EXTRA_TEXT, title + "\n" + dramaLink);
                        try {
                            // Shows the system chooser; if no activity can handle it, the ack
                            // reports SHARE_UNAVAILABLE.
                            startActivity(Intent.createChooser(send, "分享短剧"));
                            ackPayload.put("accepted", true).put("status", "presented");
                        } catch (ActivityNotFoundException ignored) {
                            ackPayload.put("accepted", false).put("errorCode", "SHARE_UNAVAILABLE");
                        }
                    }
                    ack = ackPayload.toString();
                } else {
                // Releases all player instances and always acks accepted.
                if ("hostStopAudio".equals(request.optString("command"))) {
                    player.releaseAll();
                    ack = new JSONObject().put("requestId", request.optString("requestId"))
                            .put("accepted", true).toString();
                } else {
                    // Requests without a media object go straight to the transport. With one, it
                    // needs a source object, the expected sourcePolicy and a URL allowed by
                    // mediaOrigins, or the ack is UNTRUSTED_SOURCE.
                    JSONObject payload = request.optJSONObject("payload");
                    JSONObject mediaRequest = payload == null ? null : payload.optJSONObject("media");
                    JSONObject source = mediaRequest == null
                            ? null : mediaRequest.optJSONObject("source");
                    if (mediaRequest != null && (source == null
                            || !"rongyan-published".equals(mediaRequest.optString("sourcePolicy"))
                            || !ShortDramaTrust.allowedMedia(source.optString("url"), mediaOrigins))) {
                        ack = new JSONObject()
                                .put("requestId", request.optString("requestId"))
                                .put("accepted", false)
                                .put("errorCode", "UNTRUSTED_SOURCE").toString();
                    } else {
                        ack = transport.request(data);
                    }
                }
                }
            } catch (Exception ignored) {
                // A malformed JSON request or any other failure ends without an ack.
                return;
            }
            // The ack JSON is quoted as a JavaScript string literal, so the page receives the raw
            // JSON text.
            web.evaluateJavascript("window.shortDramaPlayerAck&&window.shortDramaPlayerAck("
                    + JSONObject.quote(ack) + ")", null);
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A main-frame load error tears the container down and shows the placeholder;
                // subresource errors are ignored.
                if (view == web && request.isForMainFrame()) {
                    traceState("main-frame-error");
                    clearContainer();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                if (view == web && request.isForMainFrame()) clearContainer();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true blocks the navigation, so other WebViews and disallowed URLs
                // never load; allowed URLs load in place.
                return view != web || !ShortDramaTrust.allowed(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (view != web) return;
                // A new page start invalidates loaded and releases players, so nothing from the
                // previous page keeps playing. A disallowed URL or an owner change clears the
                // container.
                loaded = false;
                if (player != null) player.releaseAll();
                if (!ShortDramaTrust.allowed(url) || !ownerCurrent()) clearContainer();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The URL must equal the view's current URL, so a finished event for a page that
                // was already replaced does not mark loaded.
                if (view != web || !ownerCurrent() || !ShortDramaTrust.allowed(url)
                        || !url.equals(view.getUrl())) return;
                loaded = true;
                injectSession(view);
            }
        });
        web.loadUrl("https://api.drama.example/shortdrama/");
    }

    /**
     * Builds one script that the page runs only on the expected origin and path. It sets the
     * session object, fires the ready event, then optionally publishes the pending route and fires
     * the open-episode event.
     */
    private void injectSession(WebView view) {
        if (!trusted() || view != web) return;
        // JSONObject.quote escapes the token into a JavaScript string literal.
        String token = "{token:" + JSONObject.quote(session.token()) + "}";
        String routeScript = "";
        String[] destination = RongYanShortDramaLinks.destination(pendingLink);
        if (destination != null && pendingRouteId != null) {
            try {
                JSONObject route = new JSONObject()
                        .put("dramaId", destination[0]).put("episodeId", destination[1])
                        .put("routeId", pendingRouteId);
                routeScript = "window.__RONGYAN_PENDING_OPEN_EPISODE__=" + route + ";"
                        + "window.dispatchEvent(new CustomEvent('rongyan-open-episode',"
                        + "{detail:window.__RONGYAN_PENDING_OPEN_EPISODE__}));";
            } catch (Exception ignored) {
                // If the route JSON cannot be built, the token injection is skipped too.
                return;
            }
        }
        view.evaluateJavascript("if(location.origin==='https://api.drama.example'&&"
                + "location.pathname.startsWith('/shortdrama/')){window.__RONGYAN_SESSION__=" + token
                + ";window.dispatchEvent(new Event('rongyan-session-ready'));" + routeScript + "}", null);
    }

    /**
     * Clears the captured token so current() fails while paused, interrupts the player, removes
     * the page session, pauses and mutes media, then pauses the WebView. The container stays for
     * reuse on resume.
     */
    private void suspendContainer() {
        session.clear();
        if (player != null) player.onHostAudioInterruptionStarted(
                ShortDramaPlayerBridge.HostAudioInterruption.LIFECYCLE);
        if (web != null) {
            web.evaluateJavascript("delete window.__RONGYAN_SESSION__;"
                    + "window.dispatchEvent(new Event('rongyan-session-cleared'));"
                    + "document.querySelectorAll('video,audio').forEach(function(v){v.pause();v.muted=true;});", null);
            web.onPause();
        }
    }

    private void fetchManifest() {
        // The manifest is fetched on a named background thread only while visible, and the result
        // is posted back to root.
        if (!visible) return;
        int generation = manifestFlight.begin();
        if (generation == 0) return;
        new Thread(() -> {
            long started = SystemClock.elapsedRealtime();
            boolean valid = false;
            Set<String> origins = new HashSet<>();
            origins.add("https://api.drama.example");
            HttpsURLConnection connection = null;
            try {
                // The base address can be overridden with the wk.drama.api system property.
                connection = (HttpsURLConnection) new URL(System.getProperty("wk.drama.api", "https://api.drama.example") + "/shortdrama/config.json").openConnection();
                // Checked on both sides of publishing the connection, so a cancel that happens in
                // between is seen; a clear that comes after publishing disconnects it.
                if (manifestFlight.owns(generation) && visible) {
                    manifestConnection = connection;
                    if (manifestFlight.owns(generation) && visible) {
                        // Redirects are not followed; connect and read time out after 8000 ms
                        // each.
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(8000);
                        connection.setReadTimeout(8000);
                        // A non-200 response leaves valid false.
                        if (connection.getResponseCode() == 200) {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            try (InputStream input = connection.getInputStream()) {
                                byte[] buffer = new byte[1024];
                                for (int read; (read = input.read(buffer)) != -1; ) {
                                    // The body is capped at 8192 bytes. For example, 8000 bytes
                                    // already read plus a 1024-byte chunk gives 9024, which
                                    // throws, and the catch marks the manifest invalid.
                                    if (output.size() + read > 8192) throw new IOException("manifest too large");
                                    output.write(buffer, 0, read);
                                }
                            }
                            JSONObject manifest = new JSONObject(output.toString("UTF-8"));
                            valid = ShortDramaTrust.manifestValid(manifest.opt("shortdrama_enabled"), manifest.opt("shortdrama_url"));
                            if (manifest.has("media_origins")) {
                                JSONArray configured = manifest.getJSONArray("media_origins");
                                // More than 8 entries, or any entry that is not a string or not a
                                // canonical origin, throws and so makes the whole manifest
                                // invalid.
                                if (configured.length() > 8) throw new IOException("media origin limit");
                                for (int index = 0; index < configured.length(); index += 1) {
                                    Object value = configured.get(index);
                                    String origin = value instanceof String
                                            ? ShortDramaTrust.canonicalOrigin((String) value) : null;
                                    if (origin == null) throw new IOException("invalid media origin");
                                    origins.add(origin);
                                }
                            }
                        }
                    }
                }
            } catch (Exception error) {
                valid = false;
                if (BuildConfig.DEBUG) Log.d("RYDramaLifecycle",
                        "manifest-failure type=" + error.getClass().getSimpleName()
                                + " elapsedMs=" + (SystemClock.elapsedRealtime() - started));
            } finally {
                // Always disconnects, then posts the result if a root is attached; with no root it
                // only ends the flight.
                if (connection != null) connection.disconnect();
                boolean accepted = valid;
                FrameLayout attachedRoot = root;
                if (attachedRoot != null) attachedRoot.post(() -> {
                    // A false return means a newer fetch or a cancel superseded this one, so the
                    // result is discarded.
                    if (!manifestFlight.finish(generation)) return;
                    manifestConnection = null;
                    // Discarded if the view was destroyed or recreated while the fetch ran.
                    if (root == null || root != attachedRoot) return;
                    manifestValid = accepted;
                    mediaOrigins = Collections.unmodifiableSet(origins);
                    traceState(accepted ? "manifest-accepted" : "manifest-unavailable");
                    // The reopen now passes the manifest check above and builds the container.
                    if (accepted && visible) openContainer();
                });
                else manifestFlight.finish(generation);
            }
        }, "rongyan-drama-config").start();
    }

    private void traceState(String reason) {
        // Logs only in debug builds and records booleans rather than token or uid values.
        if (!BuildConfig.DEBUG) return;
        WKConfig config = WKConfig.getInstance();
        Log.d("RYDramaLifecycle", reason + " visible=" + visible + " manifest="
                + manifestValid + " web=" + (web != null) + " ownerGeneration="
                + (ownerGeneration == config.getSessionGeneration()) + " logout="
                + config.isLoggingOut() + " uidPresent=" + !config.getUid().isEmpty());
    }

    private void clearContainer() {
        traceState("clear");
        // Bumping the epoch first makes queued player events and messages from this container fail
        // their epoch check.
        ++containerEpoch;
        manifestFlight.cancel();
        manifestValid = false;
        mediaOrigins = Collections.singleton("https://api.drama.example");
        HttpsURLConnection connection = manifestConnection;
        manifestConnection = null;
        if (connection != null) connection.disconnect();
        loaded = false;
        ownerUid = null;
        ownerGeneration = -1L;
        session.clear();
        if (player != null) {
            player.releaseAll();
            player = null;
        }
        transport = null;
        if (web != null) {
            WebView old = web;
            // web is nulled before teardown, so WebViewClient callbacks comparing view to web
            // return early.
            web = null;
            old.stopLoading();
            old.evaluateJavascript("delete window.__RONGYAN_SESSION__;"
                    + "window.dispatchEvent(new Event('rongyan-session-cleared'));", null);
            WebViewCompat.removeWebMessageListener(old, "rongyanNativePlayer");
            old.loadUrl("about:blank");
            root.removeView(old);
            old.destroy();
        }
        unavailable();
    }

    @Override
    public void onPause() {
        // Cleared before suspending, so the manifest worker and current() stop treating the
        // fragment as visible.
        visible = false;
        suspendContainer();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Drops a queued refresh before teardown; root is then nulled, so later posted results and
        // refreshes see no root and stop.
        if (root != null) root.removeCallbacks(sessionRefresh);
        clearContainer();
        WKConfig.getInstance().removeBusinessSessionListener(sessionChanged);
        root = null;
        super.onDestroyView();
    }

    /**
     * Clears the token at once so current() fails immediately. Removing before posting coalesces
     * several notifications into a single refreshBusinessSession.
     */
    private final Runnable sessionChanged = () -> {
        session.clear();
        if (root != null) {
            root.removeCallbacks(sessionRefresh);
            root.post(sessionRefresh);
        }
    };
}
