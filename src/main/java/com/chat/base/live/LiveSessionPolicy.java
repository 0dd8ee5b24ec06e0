/*
 * Checks live endpoints and join grants, and tracks which session is current through a generation
 * counter.
 */
package com.chat.base.live;

import java.net.URI;
import java.util.Locale;

public final class LiveSessionPolicy {
    private String session;
    private long generation;

    public static String origin(String endpoint, boolean debug) {
        try {
            URI uri = new URI(endpoint);
            if (uri.getUserInfo() != null || uri.getHost() == null) return null;
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            boolean debugLocal = debug && "http".equals(scheme) && ("localhost".equals(host)
                    || "127.0.0.1".equals(host) || "10.0.2.2".equals(host) || "[::1]".equals(host));
            if (!"https".equals(scheme) && !debugLocal) return null;
            int port = uri.getPort();
            int standard = "https".equals(scheme) ? 443 : 80;
            if (port == 0 || port > 65535) return null;
            return scheme + "://" + host + (port < 0 || port == standard ? "" : ":" + port);
        } catch (Exception error) { return null; }
    }

    public static boolean sameOrigin(String expected, String actual, boolean debug) {
        String left = origin(expected, debug);
        String right = origin(actual, debug);
        // Two endpoints that both fail to parse never match.
        return left != null && left.equals(right);
    }

    /**
     * Example: with now 1000, an expire of 181000 passes and 181001 fails.
     */
    public static boolean validGrant(String expected, String actual, String channel,
                                     String member, long expire, long now) {
        return expected != null && expected.equals(actual) && channel != null
                && channel.matches("[A-Za-z0-9_-]{1,64}") && member != null
                && member.matches("[A-Za-z0-9_-]{1,64}") && expire > now
                && expire - now <= 180_000L;
    }

    /**
     * Only one session runs at a time. stop also bumps generation, so begin, stop, begin returns 1
     * and then 3, and a holder of 1 never matches again.
     */
    public long begin(String value) {
        if (session != null) throw new IllegalStateException("LIVE_BUSY");
        session = value;
        return ++generation;
    }

    public boolean current(long value) { return session != null && value == generation; }
    public void stop() { session = null; generation++; }
}
