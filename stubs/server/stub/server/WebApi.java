package stub.server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The backend stand-in's web-container side, in memory:
 * <ul>
 * <li>third-party authorization: the registered apps ("apps/{app_id}") and an auth code per grant
 * ("openapi/authcode"), kept with the user and app it was issued for;</li>
 * <li>the short-drama entry: its visibility for a client and its config.json, both following
 * {@link #dramaEnabled}, which the operator switches (POST /admin/drama {"enabled": true});</li>
 * <li>media CDN resolve: a file of this server plays from the CDN host {@link #cdnHost} when one is set;</li>
 * <li>the report page (web/report.html, web/en_report.html) and the reports it sends.</li>
 * </ul>
 * It also serves every endpoint over TLS on 127.0.0.1 ({@link #httpsOrigin()}, a certificate made at
 * start for 127.0.0.1, which a test trusts through {@link #trust()}), for the app's https-only clients,
 * whose origin the settings "wk.drama.api" and "wk.web.url" (or the page) point here.
 */
public final class WebApi {
    public static final String DRAMA_ENTRY = "https://api.drama.example/shortdrama/";

    public static final class App {
        public final String id, name, logo;

        App(String id, String name, String logo) {
            this.id = id;
            this.name = name;
            this.logo = logo;
        }
    }

    /** An issued auth code: who granted which app. */
    public static final class Grant {
        public final String uid, appId;

        Grant(String uid, String appId) {
            this.uid = uid;
            this.appId = appId;
        }
    }

    public final Map<String, App> apps = new ConcurrentHashMap<>();
    public final Map<String, Grant> authCodes = new ConcurrentHashMap<>();
    public final List<Map<String, Object>> reports = new CopyOnWriteArrayList<>();
    public volatile boolean dramaEnabled;
    public volatile int dramaRevision = 1;
    /** Extra media origins the drama config lists. */
    public final List<String> dramaMediaOrigins = new CopyOnWriteArrayList<>();
    /** The media CDN host files play from; null plays them from this server. */
    public volatile String cdnHost;
    private final BackendServer server;
    private HttpsServer https;
    private Tls tls;

    WebApi(BackendServer server) {
        this.server = server;
        server.route("GET", "/v1/apps/{app_id}", call -> {
            App app = apps.get(call.param("app_id"));
            if (app == null) throw BackendServer.Reply.error(404, "应用不存在");
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("app_id", app.id);
            out.put("app_name", app.name);
            out.put("app_logo", app.logo);
            return out;
        });
        server.route("GET", "/v1/openapi/authcode", call -> {
            Accounts.Account account = server.accounts.caller(call);
            String appId = call.param("app_id");
            if (appId == null || !apps.containsKey(appId)) throw BackendServer.Reply.error(404, "应用不存在");
            String code = UUID.randomUUID().toString().replace("-", "");
            authCodes.put(code, new Grant(account.uid, appId));
            return Map.of("authcode", code);
        });
        server.route("GET", "/shortdrama/api/rongyanentry/visibility", call -> {
            Map<String, Object> client = new LinkedHashMap<>();
            client.put("platform", call.param("platform"));
            client.put("version", call.param("version"));
            client.put("build", call.param("build"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("enabled", dramaEnabled && "android".equals(call.param("platform")));
            data.put("entry_url", DRAMA_ENTRY);
            data.put("revision", dramaRevision);
            data.put("client", client);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("code", 1);
            out.put("data", data);
            return out;
        });
        server.route("POST", "/admin/drama", call -> {
            dramaEnabled = call.json().has("enabled") && call.json().get("enabled").getAsBoolean();
            return Map.of("enabled", dramaEnabled);
        });
        server.route("GET", "/shortdrama/config.json", call -> {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("shortdrama_enabled", dramaEnabled);
            out.put("shortdrama_url", DRAMA_ENTRY);
            out.put("media_origins", dramaMediaOrigins);
            return out;
        });
        server.route("GET", "/v1/media/cdn/resolve", call -> {
            String url = call.param("url");
            URI uri = url == null ? null : URI.create(url);
            Map<String, Object> out = new LinkedHashMap<>();
            boolean ours = uri != null && "127.0.0.1".equals(uri.getHost()) && uri.getPort() == server.port();
            out.put("url", ours && cdnHost != null ? "https://" + cdnHost + uri.getRawPath() : url);
            out.put("cdn", ours && cdnHost != null);
            return out;
        });
        server.route("GET", "/web/report.html", call -> page("举报", "提交"));
        server.route("GET", "/web/en_report.html", call -> page("Report", "Submit"));
        server.route("POST", "/v1/reports", call -> {
            Accounts.Account account = server.accounts.caller(call);
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("uid", account.uid);
            report.put("channel_id", call.json().has("channel_id") ? call.json().get("channel_id").getAsString() : "");
            report.put("channel_type", call.json().has("channel_type") ? call.json().get("channel_type").getAsInt() : 0);
            report.put("reason", call.json().has("reason") ? call.json().get("reason").getAsString() : "");
            reports.add(report);
            return Map.of("status", 200);
        });
    }

    public App registerApp(String id, String name) {
        App app = new App(id, name, "");
        apps.put(id, app);
        return app;
    }

    /** The report page: asks the app's bridge for the channel ("getChannel"), then posts the reason to "reports". */
    private static byte[] page(String title, String submit) {
        return ("<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + "<h3>" + title + "</h3><textarea id=\"reason\"></textarea><button id=\"send\">" + submit + "</button>"
                + "<script>var q=new URLSearchParams(location.search);"
                + "function send(c){document.getElementById('send').onclick=function(){fetch('/v1/reports',{method:'POST',"
                + "headers:{'Content-Type':'application/json',token:q.get('token'),uid:q.get('uid')},body:JSON.stringify({"
                + "channel_id:c.channelID,channel_type:c.channelType,reason:document.getElementById('reason').value})})"
                + ".then(function(){document.body.textContent='OK';});};}"
                + "function ready(b){b.callHandler('getChannel','',function(r){send(JSON.parse(r));});}"
                + "if(window.WebViewJavascriptBridge)ready(window.WebViewJavascriptBridge);"
                + "else document.addEventListener('WebViewJavascriptBridgeReady',function(){ready(window.WebViewJavascriptBridge);});"
                + "</script></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** "https://127.0.0.1:PORT": the same endpoints over TLS, started on first use. */
    public synchronized String httpsOrigin() throws Exception {
        if (https == null) {
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            https.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in-tls");
                t.setDaemon(true);
                return t;
            }));
            https.createContext("/", server::serve);
            https.start();
        }
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    /** An SSL context that trusts the TLS listener's certificate (and nothing else), for a test. */
    public synchronized SSLContext trust() throws Exception {
        tls();
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(tls.store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    /** The TLS listener's certificate (DER), for a device that trusts it. */
    public synchronized byte[] certificate() throws Exception {
        tls();
        return tls.store.getCertificate(tls.store.aliases().nextElement()).getEncoded();
    }

    private SSLContext tls() throws Exception {
        if (tls == null) tls = new Tls("web", "CN=127.0.0.1", "SAN=ip:127.0.0.1");
        return tls.server;
    }
}
