/*
 * Holds the checked list of API and IM endpoints and the timing limits for choosing among them. A
 * directory comes either from bootstrap, a fixed built-in list, or from parse, which checks a JSON
 * document field by field against host and IP allowlists and throws IllegalArgumentException on
 * the first violation. parseNodes keeps only enabled rows, adds built-in edge and independent
 * nodes where needed, then sorts by priority. Instances are never changed after construction;
 * addingApi returns a new directory.
 */
package com.chat.base.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class NetworkDirectory {
    public static final String PAGES_HOST = "pages-edge.chat.example";
    /**
     * The fixed address of the direct routes, a setting ("wk.direct.ip") so that a run or test
     * points it at this machine.
     */
    static final String DIRECT_IP = System.getProperty("wk.direct.ip", "203.0.113.10");

    /**
     * parseNodes checks hosts against these sets after lowercasing them. The IM set holds no
     * WebSocket host because those hosts take a separate branch that demands wss on port 443.
     */
    private static final Set<String> AUTHORIZED_API_HOSTS = new HashSet<>(Arrays.asList("api.chat.example", "api-edge.chat.example", PAGES_HOST));
    private static final Set<String> AUTHORIZED_IM_HOSTS = new HashSet<>(Arrays.asList("im.chat.example", DIRECT_IP));
    /**
     * A connect_ip on an API row is accepted only when it equals DIRECT_IP exactly.
     */
    private static final Set<String> AUTHORIZED_CONNECT_IPS = Collections.singleton(DIRECT_IP);

    /**
     * One endpoint. For API nodes origin is an https origin and connectIP is empty unless a fixed
     * address was given. For IM nodes origin is empty for TCP and a wss URL for WebSocket hosts. A
     * lower priority sorts first.
     */
    public static final class Node {
        public final String id;
        public final String origin;
        public final String connectIP;
        public final String host;
        public final int port;
        public final int priority;

        public Node(String id, String origin, String connectIP, String host, int port, int priority) {
            this.id = id; this.origin = origin; this.connectIP = connectIP;
            this.host = host; this.port = port; this.priority = priority;
        }
        /**
         * Only the pages host counts as independent, and parseNodes makes sure each parsed list
         * holds at least one such node.
         */
        public boolean independent() { return PAGES_HOST.equals(host); }
        /**
         * True for the pages host and the two edge hosts. parseNodes uses it to pick which
         * built-in nodes to add.
         */
        public boolean fallback() { return independent() || "api-edge.chat.example".equals(host) || "im-ws.chat.example".equals(host); }
        public boolean websocket() { return "wss://im-ws.chat.example/".equals(origin) || ("wss://" + PAGES_HOST + "/").equals(origin); }
        /**
         * A node is direct when a connect IP is set or the host is itself an IP literal, as with
         * the bootstrap "app-direct-im" node whose host is DIRECT_IP.
         */
        public boolean direct() { return !connectIP.isEmpty() || isLiteral(host); }
        /**
         * Priority is left out, so two nodes that differ only in priority give the same key.
         */
        public String key() { return id + "|" + origin + "|" + connectIP + "|" + host + "|" + port; }
    }

    /**
     * A parsed version is at least 1 and bootstrap uses 0. parse rejects any limit outside its
     * range rather than clamping it.
     */
    public final long version;
    public final int ttlSeconds;
    public final int cooldownSeconds;
    public final int probeTimeoutMs;
    public final int selectionTimeoutMs;
    public final int maxSwitches;
    public final List<Node> api;
    public final List<Node> im;

    private NetworkDirectory(long version, int ttl, int cooldown, int probe, int selection, int switches, List<Node> api, List<Node> im) {
        this.version = version; ttlSeconds = ttl; cooldownSeconds = cooldown;
        probeTimeoutMs = probe; selectionTimeoutMs = selection; maxSwitches = switches;
        // The lists are wrapped, not copied; every caller in this class passes a list it built
        // just for this call.
        this.api = Collections.unmodifiableList(api); this.im = Collections.unmodifiableList(im);
    }

    /**
     * The result keeps the current API nodes in order, followed by extra in its own order, with no
     * re-sort and no id check. The IM list and all limits carry over unchanged.
     */
    public NetworkDirectory addingApi(List<Node> extra) {
        List<Node> combined = new ArrayList<>(api);
        combined.addAll(extra);
        return new NetworkDirectory(version, ttlSeconds, cooldownSeconds, probeTimeoutMs, selectionTimeoutMs, maxSwitches, combined, im);
    }

    /**
     * Built-in defaults. Version 0 is lower than any version parse accepts.
     */
    public static NetworkDirectory bootstrap() {
        List<Node> api = new ArrayList<>();
        api.add(new Node("app-primary", "https://api.chat.example", "", "api.chat.example", 443, 0));
        api.add(new Node("app-direct", "https://api.chat.example", DIRECT_IP, "api.chat.example", 443, 10));
        api.add(new Node("app-edge", "https://api-edge.chat.example", "", "api-edge.chat.example", 443, 100));
        api.add(new Node("app-pages", "https://" + PAGES_HOST, "", PAGES_HOST, 443, 200));
        List<Node> im = new ArrayList<>();
        im.add(new Node("app-primary-im", "", "", "im.chat.example", 5100, 0));
        im.add(new Node("app-direct-im", "", "", DIRECT_IP, 5100, 10));
        im.add(new Node("app-edge-im", "wss://im-ws.chat.example/", "", "im-ws.chat.example", 443, 100));
        im.add(new Node("app-pages-im", "wss://" + PAGES_HOST + "/", "", PAGES_HOST, 443, 200));
        // In argument order: version 0, ttl 600 s, cooldown 300 s, probe 3000 ms, selection 8000
        // ms, 2 switches.
        return new NetworkDirectory(0, 600, 300, 3000, 8000, 2, api, im);
    }

    public static NetworkDirectory parse(String data) {
        // The limit counts characters, not bytes.
        if (data == null || data.length() > 65536) throw new IllegalArgumentException("directory size");
        JSONObject json = JSON.parseObject(data);
        // Only schema 1 or 2 is accepted. Schema 2 changes how a fallback declaration is counted
        // in parseNodes.
        if (json == null || (json.getIntValue("schema_version") != 1 && json.getIntValue("schema_version") != 2) || json.getLongValue("version") < 1) {
            throw new IllegalArgumentException("directory version");
        }
        int ttl = bounded(json, "ttl_seconds", 60, 3600);
        int cooldown = bounded(json, "cooldown_seconds", 30, 1800);
        int probe = bounded(json, "probe_timeout_ms", 1000, 5000);
        // The lower bound is the parsed probe timeout, so probe 4000 with selection 3000 is
        // rejected.
        int selection = bounded(json, "selection_timeout_ms", probe, 15000);
        int switches = bounded(json, "max_switches", 1, 3);
        // Both lists share one id set, so an id used in api_nodes cannot appear again in im_nodes.
        Set<String> ids = new HashSet<>();
        List<Node> api = parseNodes(json.getJSONArray("api_nodes"), true, ids, json.getIntValue("schema_version") >= 2);
        List<Node> im = parseNodes(json.getJSONArray("im_nodes"), false, ids, json.getIntValue("schema_version") >= 2);
        return new NetworkDirectory(json.getLongValue("version"), ttl, cooldown, probe, selection, switches, api, im);
    }

    /**
     * Checks 1 to 24 rows and throws on the first bad one. explicitFallbackDisable is true for
     * schema 2.
     */
    private static List<Node> parseNodes(JSONArray rows, boolean api, Set<String> ids, boolean explicitFallbackDisable) {
        if (rows == null || rows.isEmpty() || rows.size() > 24) throw new IllegalArgumentException("node count");
        List<Node> result = new ArrayList<>(); boolean declaredFallback = false;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // An id needs 1–64 letters, digits, underscores or hyphens, and ids.add returns false
            // for a repeat.
            String id = row.getString("id"); if (id == null || !id.matches("[A-Za-z0-9_-]{1,64}") || !ids.add(id)) throw new IllegalArgumentException("node id");
            int priority = bounded(row, "priority", 0, 999);
            String origin, ip, host; int port;
            if (api) {
                // When the URL names no port, it defaults to 443.
                URI u = URI.create(row.getString("url")); host = u.getHost() == null ? null : u.getHost().toLowerCase(Locale.ROOT); port = u.getPort() < 0 ? 443 : u.getPort();
                // The URL must be an https origin on an allowlisted domain name, with no user
                // info, query or fragment and no path beyond "/".
                if (host == null || !AUTHORIZED_API_HOSTS.contains(host.toLowerCase(Locale.ROOT)) || !"https".equals(u.getScheme()) || !domain(host) || u.getUserInfo() != null || u.getQuery() != null || u.getFragment() != null || !(u.getPath().isEmpty() || "/".equals(u.getPath())) || port < 1 || port > 65535) throw new IllegalArgumentException("API origin");
                if ((("api-edge.chat.example".equals(host) || PAGES_HOST.equals(host)) && port != 443)) throw new IllegalArgumentException("edge port");
                // The raw authority keeps any explicit port in origin. A missing connect_ip
                // becomes "".
                origin = "https://" + u.getRawAuthority(); ip = row.getString("connect_ip"); ip = ip == null ? "" : ip;
                if ((("api-edge.chat.example".equals(host) || PAGES_HOST.equals(host)) && !ip.isEmpty())) throw new IllegalArgumentException("edge connect IP");
                if (!ip.isEmpty() && !AUTHORIZED_CONNECT_IPS.contains(ip)) throw new IllegalArgumentException("connect IP");
            } else {
                // IM rows give host, port and transport as separate fields, and port is required.
                host = row.getString("host") == null ? null : row.getString("host").toLowerCase(Locale.ROOT); port = bounded(row, "port", 1, 65535); ip = ""; String transport = row.getString("transport"); origin = "";
                // WebSocket hosts need transport "wss" on 443. Any other host must be on the IM
                // allowlist, with transport absent or "tcp".
                if ("im-ws.chat.example".equals(host) || PAGES_HOST.equals(host)) {
                    if (!"wss".equals(transport) || port != 443) throw new IllegalArgumentException("IM WSS"); origin = "wss://" + host + "/";
                } else if (host == null || !AUTHORIZED_IM_HOSTS.contains(host.toLowerCase(Locale.ROOT)) || (transport != null && !"tcp".equals(transport))) throw new IllegalArgumentException("IM host");
            }
            // Under schema 2 any edge-host row counts as a declared fallback, even a disabled one,
            // so a disabled api-edge row leaves the API list with no edge node. Under schema 1
            // only an enabled edge row counts.
            if (("api-edge.chat.example".equals(host) || "im-ws.chat.example".equals(host)) && (explicitFallbackDisable || Boolean.TRUE.equals(row.getBoolean("enabled")))) declaredFallback = true;
            // Rows without "enabled": true are still checked but are not kept.
            if (Boolean.TRUE.equals(row.getBoolean("enabled"))) result.add(new Node(id, origin, ip, host, port, priority));
        }
        // Always keep one independent node; add built-in fallbacks unless the directory declared its own.
        NetworkDirectory directory = bootstrap();
        // The pages node is added only when no parsed node is independent. The built-in edge node
        // is added only when no fallback was declared. Example: schema 1 with one enabled
        // api.chat.example row at priority 5 gives that row, then app-edge (100), then app-pages
        // (200).
        for (Node n : api ? directory.api : directory.im) if (n.independent()) { if (result.stream().noneMatch(Node::independent)) result.add(n); } else if (!declaredFallback && n.fallback()) result.add(n);
        if (result.isEmpty()) throw new IllegalArgumentException("no active node");
        // List.sort is stable, so nodes with equal priority keep this order, with parsed rows
        // ahead of built-ins.
        result.sort((a, b) -> Integer.compare(a.priority, b.priority));
        return result;
    }

    private static int bounded(JSONObject json, String key, int min, int max) {
        // The key must be present and hold a whole number that fits an int. A value of 2.5 or a
        // missing key throws, with the key as the message.
        Object raw = json.get(key); if (!(raw instanceof Number) || ((Number) raw).doubleValue() != ((Number) raw).intValue()) throw new IllegalArgumentException(key);
        int value = ((Number) raw).intValue(); if (value < min || value > max) throw new IllegalArgumentException(key); return value;
    }
    /**
     * A host counts as a literal if it has a colon (IPv6) or only digits and dots.
     */
    static boolean isLiteral(String host) { return host != null && (host.contains(":") || host.matches("[0-9.]+")); }
    private static boolean domain(String host) {
        host = host == null ? null : host.toLowerCase(Locale.ROOT);
        // A domain has 3–253 letters, digits, dots or hyphens, starts and ends with a letter or
        // digit, has at least one dot and no empty label, and is not under .local or .localhost.
        return host != null && !isLiteral(host) && host.matches("(?i)[a-z0-9][a-z0-9.-]{1,251}[a-z0-9]") && host.contains(".") && !host.contains("..") && !host.endsWith(".local") && !host.endsWith(".localhost");
    }
    private static boolean publicIP(String ip) {
        if (!isLiteral(ip)) return false;
        try { InetAddress address = InetAddress.getByName(ip); byte[] bytes = address.getAddress(); boolean local = bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc;
            return !local && !address.isAnyLocalAddress() && !address.isLoopbackAddress() && !address.isLinkLocalAddress() && !address.isSiteLocalAddress() && !address.isMulticastAddress();
        } catch (Exception e) { return false; }
    }
}
