/*
 * Serves two kinds of loopback listener beside the main routes: an in-memory plain-HTTP object
 * bucket, and any number of HTTPS route nodes that pass each request to server.serve unless their
 * status is set. The directory and candidate pool are rebuilt on every request from the current
 * node list and the key made at start.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import java.security.MessageDigest;
import java.security.Signature;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import javax.net.ssl.SSLContext;

/**
 * The backend stand-in's network and upload side, in memory:
 * <ul>
 * <li>diagnostics: customer-diagnostics JSONL batches and verification-105 events, stored per uid
 * and acknowledged with status 200 only once stored;</li>
 * <li>direct uploads: credentials for a bucket the stand-in serves itself on 127.0.0.1 (the object
 * PUT that the OSS SDK sends, checked against the issued key, token and signature) and the
 * confirmation, which keeps the object in FileApi's store (FileApi serves the multipart, chunked
 * and merged uploads and the stored files);</li>
 * <li>route nodes: HTTPS listeners (a certificate made at start for the production host names, which
 * a test trusts through {@link #trustStore()}) that serve the same endpoints, each of which can be
 * taken down; the network directory listing them; the probe; and a CF candidate pool signed with
 * the stand-in's own Ed25519 key, which the app's built-in keys refuse.</li>
 * </ul>
 */
public final class NetApi {
    private static final String BUCKET = "chat-media";

    /** One route node: an HTTPS listener for the API; status other than 0 answers every request with it. */
    public final class Node {
        public final String id;
        public final int port;
        public volatile int status;
        public volatile long delayMs;
        /** Paths of the requests this node received, in order. */
        public final List<String> served = new CopyOnWriteArrayList<>();

        Node(String id, int port) {
            this.id = id;
            this.port = port;
        }
    }

    private static final class Credential {
        final String uid, type, path, keyId, secret, token;
        final long size;

        Credential(String uid, String type, String path, long size) {
            this.uid = uid;
            this.type = type;
            this.path = path;
            this.size = size;
            keyId = "STS." + UUID.randomUUID().toString().replace("-", "");
            secret = UUID.randomUUID().toString();
            token = UUID.randomUUID().toString();
        }
    }

    private final BackendServer server;
    private final HttpServer bucket;
    private final Map<String, Credential> credentials = new ConcurrentHashMap<>();
    /** The bucket's objects by key. */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** While set, the bucket answers every request 503. */
    public volatile boolean bucketDown;
    /** Stored diagnostics: customer JSONL lines and verification-105 events, by uid. */
    public final Map<String, List<String>> customerLines = new ConcurrentHashMap<>();
    public final Map<String, List<String>> verificationEvents = new ConcurrentHashMap<>();
    public final List<Node> nodes = new CopyOnWriteArrayList<>();
    private volatile long directoryVersion = 1;
    private Tls tls;
    private final KeyPair poolKey;

    NetApi(BackendServer server) throws IOException {
        this.server = server;
        try {
            poolKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (Exception e) {
            throw new IOException(e);
        }
        bucket = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bucket.setExecutor(Executors.newCachedThreadPool(NetApi::daemon));
        bucket.createContext("/", this::bucket);
        bucket.start();

        server.route("POST", "/v1/common/customer-diagnostics", call -> {
            String uid = owner(call);
            String text = new String(call.bytes(), StandardCharsets.UTF_8);
            List<String> lines = new ArrayList<>();
            for (String line : text.split("\n")) {
                if (line.isEmpty()) continue;
                if (!JsonParser.parseString(line).isJsonObject()) throw BackendServer.Reply.error(400, "not JSONL");
                lines.add(line);
            }
            if (lines.isEmpty()) throw BackendServer.Reply.error(400, "empty batch");
            customerLines.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>()).addAll(lines);
            return ok();
        });
        server.route("POST", "/v1/common/log/upload", call -> {
            String uid = owner(call);
            JsonObject event = call.json();
            if (!event.has("schema") || !"verification105_v1".equals(event.get("schema").getAsString())) {
                throw BackendServer.Reply.error(400, "unknown schema");
            }
            verificationEvents.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>()).add(event.toString());
            return ok();
        });

        server.route("GET", "/v1/file/upload/direct/prepare", call -> {
            Credential c = new Credential(server.accounts.caller(call).uid, call.param("type"), call.param("path"),
                    Long.parseLong(call.param("size")));
            String key = c.type + "/" + UUID.randomUUID().toString().replace("-", "") + "/" + name(c.path);
            credentials.put(key, c);
            JsonObject out = new JsonObject();
            out.addProperty("endpoint", "http://127.0.0.1:" + bucket.getAddress().getPort());
            out.addProperty("bucketName", BUCKET);
            out.addProperty("objectKey", key);
            out.addProperty("accessKeyId", c.keyId);
            out.addProperty("accessKeySecret", c.secret);
            out.addProperty("securityToken", c.token);
            return out;
        });
        server.route("POST", "/v1/file/upload/direct/complete", call -> {
            String uid = server.accounts.caller(call).uid;
            JsonObject body = call.json();
            String key = body.get("objectKey").getAsString();
            Credential c = credentials.get(key);
            byte[] data = objects.get(key);
            JsonObject out = new JsonObject();
            boolean verified = c != null && c.uid.equals(uid) && data != null && data.length == c.size
                    && body.get("size").getAsLong() == c.size;
            out.addProperty("verified", verified);
            if (verified) {
                credentials.remove(key);
                out.addProperty("path", server.files.store(c.path, data).get("path"));
            }
            return out;
        });
        server.route("GET", "/v1/common/network-probe", call -> {
            JsonObject out = new JsonObject();
            out.addProperty("app", "sampleapp");
            out.addProperty("status", "ok");
            out.addProperty("nonce", call.param("nonce"));
            return out;
        });
        server.route("GET", "/v1/common/network-nodes", call -> JsonParser.parseString(directory()));
        server.route("GET", "/v1/cf-candidates/{project}", call -> candidatePool(call.param("project")));
    }

    private String owner(BackendServer.Call call) {
        Accounts.Account caller = server.accounts.caller(call);
        if (!caller.uid.equals(call.header("uid"))) throw BackendServer.Reply.error(403, "uid does not match the session");
        return caller.uid;
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "backend-stand-in-net");
        t.setDaemon(true);
        return t;
    }

    private static JsonObject ok() {
        JsonObject out = new JsonObject();
        out.addProperty("status", 200);
        return out;
    }

    private static String name(String path) {
        return path == null ? "file" : path.substring(path.lastIndexOf('/') + 1);
    }

    /** The bucket: PUT and GET of objects at /BUCKET/KEY, PUT signed with an issued credential (OSS header signature). */
    private void bucket(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String prefix = "/" + BUCKET + "/";
            String key = path.startsWith(prefix) ? path.substring(prefix.length()) : null;
            int status;
            // Any path outside /chat-media/ gives 404 and a downed bucket gives 503, both with an
            // empty body, whereas OSS answers its errors with an XML body naming the error code.
            if (bucketDown || key == null) {
                status = bucketDown ? 503 : 404;
            } else if ("GET".equals(exchange.getRequestMethod())) {
                // A read here needs no signature, while OSS refuses an unsigned read of an object
                // in a private bucket.
                byte[] data = objects.get(key);
                status = data == null ? 404 : 200;
                body = data == null ? new byte[0] : data;
            } else if ("PUT".equals(exchange.getRequestMethod())) {
                status = signedBy(exchange, key, body) ? 200 : 403;
                if (status == 200) {
                    objects.put(key, body);
                    exchange.getResponseHeaders().set("ETag", "\"" + hex(digest("MD5", body)) + "\"");
                }
                body = new byte[0];
            } else {
                // Only GET and PUT are served; DELETE, HEAD and the other object methods that OSS
                // supports get 405 here.
                status = 405;
            }
            exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }

    /** Checks the request's credential, security token, Content-MD5 and HMAC-SHA1 signature. */
    private boolean signedBy(HttpExchange exchange, String key, byte[] body) {
        Credential c = credentials.get(key);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (c == null || auth == null || !auth.startsWith("OSS " + c.keyId + ":")
                || !c.token.equals(exchange.getRequestHeaders().getFirst("x-oss-security-token"))) {
            return false;
        }
        String md5 = exchange.getRequestHeaders().getFirst("Content-MD5");
        // A Content-MD5 that does not match the body makes the PUT fail with 403 here, where OSS
        // answers 400 InvalidDigest.
        if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(digest("MD5", body)))) return false;
        Map<String, String> ossHeaders = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (name.toLowerCase().startsWith("x-oss-")) ossHeaders.put(name.toLowerCase(), values.get(0).trim());
        });
        // The Date header only enters the signed text and is never compared with the clock, unlike
        // OSS, which refuses a request dated more than 15 minutes off.
        StringBuilder text = new StringBuilder(exchange.getRequestMethod()).append('\n')
                .append(md5 == null ? "" : md5).append('\n')
                .append(header(exchange, "Content-Type")).append('\n')
                .append(header(exchange, "Date")).append('\n');
        ossHeaders.forEach((name, value) -> text.append(name).append(':').append(value).append('\n'));
        // The canonical resource is only /chat-media/KEY, so query-string subresources, which OSS
        // adds to the signed text, play no part in the signature here.
        text.append('/').append(BUCKET).append('/').append(key);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(c.secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
            return auth.equals("OSS " + c.keyId + ":" + expected);
        } catch (Exception e) {
            return false;
        }
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) out.append(String.format("%02x", b));
        return out.toString();
    }

    /**
     * Starts another route node: an HTTPS listener on 127.0.0.1 serving the API for the host names
     * api.chat.example, config-primary.example and config-fallback.example, listed in the directory.
     */
    public synchronized Node node() throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.setExecutor(Executors.newCachedThreadPool(NetApi::daemon));
        Node node = new Node("edge-" + (nodes.size() + 1), https.getAddress().getPort());
        https.createContext("/", exchange -> {
            node.served.add(exchange.getRequestURI().getPath());
            try {
                Thread.sleep(node.delayMs);
            } catch (InterruptedException ignored) {
            }
            if (node.status == 0) {
                server.serve(exchange);
                return;
            }
            try (exchange) {
                exchange.getRequestBody().readAllBytes();
                exchange.sendResponseHeaders(node.status, -1);
            }
        });
        https.start();
        nodes.add(node);
        directoryVersion++;
        return node;
    }

    /** The PKCS12 file (password "stand-in") holding the nodes' certificate, for a client to trust. */
    public synchronized String trustStore() throws Exception {
        tls();
        return tls.file.getAbsolutePath();
    }

    private SSLContext tls() throws Exception {
        if (tls == null) {
            tls = new Tls("edge", "CN=api.chat.example",
                    "SAN=dns:api.chat.example,dns:config-primary.example,dns:config-fallback.example");
        }
        return tls.server;
    }

    /**
     * The network directory (schema 2): every node as api.chat.example on its port through the
     * direct address 127.0.0.1, and the IM routes, the production host first, then this server's.
     */
    public String directory() {
        JsonObject out = new JsonObject();
        out.addProperty("schema_version", 2);
        out.addProperty("version", directoryVersion);
        out.addProperty("ttl_seconds", 600);
        out.addProperty("cooldown_seconds", 60);
        out.addProperty("probe_timeout_ms", 1000);
        out.addProperty("selection_timeout_ms", 3000);
        out.addProperty("max_switches", 2);
        JsonArray api = new JsonArray();
        int priority = 0;
        for (Node node : nodes) {
            JsonObject row = new JsonObject();
            row.addProperty("id", node.id);
            row.addProperty("url", "https://api.chat.example:" + node.port);
            row.addProperty("connect_ip", "127.0.0.1");
            row.addProperty("priority", priority++);
            row.addProperty("enabled", true);
            api.add(row);
        }
        out.add("api_nodes", api);
        JsonArray im = new JsonArray();
        String address = server.imAddress();
        im.add(imRow("im-main", "im.chat.example", 5100, 0));
        im.add(imRow("im-local", "127.0.0.1", Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)), 10));
        out.add("im_nodes", im);
        return out.toString();
    }

    private static JsonObject imRow(String id, String host, int port, int priority) {
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("host", host);
        row.addProperty("port", port);
        row.addProperty("transport", "tcp");
        row.addProperty("priority", priority);
        row.addProperty("enabled", true);
        return row;
    }

    /** A candidate pool for project (schema 2, one source), signed with the stand-in's own key. */
    private JsonObject candidatePool(String project) throws Exception {
        JsonObject payload = new JsonObject();
        payload.addProperty("schema", 1);
        payload.addProperty("project", project);
        payload.addProperty("mode", "staging");
        payload.addProperty("clientMustProbe", true);
        payload.addProperty("measurementSource", "hk-builder");
        payload.addProperty("regionSemantics", "observed-from-measurement-source-only");
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        payload.addProperty("generatedAt", now.toString());
        payload.addProperty("expiresAt", now.plus(24, ChronoUnit.HOURS).toString());
        JsonArray candidates = new JsonArray();
        for (int i = 1; i <= 3; i++) {
            JsonObject c = new JsonObject();
            String host = "host-" + project.charAt(0) + i + ".example";
            c.addProperty("hostname", host);
            c.addProperty("connectIP", "104.16.0." + i);
            c.addProperty("tlsServerName", host);
            c.addProperty("httpHost", host);
            c.addProperty("port", 443);
            c.addProperty("successfulSamples", 2);
            candidates.add(c);
        }
        payload.add("candidates", candidates);
        byte[] raw = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(poolKey.getPrivate());
        signer.update(raw);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("keyId", "business-cf-staging-1");
        envelope.addProperty("algorithm", "Ed25519");
        envelope.addProperty("payloadBase64", Base64.getEncoder().encodeToString(raw));
        envelope.addProperty("signatureBase64", Base64.getEncoder().encodeToString(signer.sign()));
        JsonObject source = new JsonObject();
        source.addProperty("source", "hk-builder");
        source.add("envelope", envelope);
        JsonArray pools = new JsonArray();
        pools.add(source);
        JsonObject out = new JsonObject();
        out.addProperty("schema", 2);
        out.add("signedSourcePools", pools);
        return out;
    }

    public void stop() {
        bucket.stop(0);
    }
}
