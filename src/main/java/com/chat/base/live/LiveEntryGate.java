/*
 * Issues single-use random tokens bound to a URL's origin and later checks a token against another
 * URL's origin. Ordered insertion keeps at most 32 pending tokens and evicts the oldest first.
 */
package com.chat.base.live;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class LiveEntryGate {
    private static final Map<String, String> pending = new LinkedHashMap<>();

    private LiveEntryGate() {
    }

    public static synchronized String issue(String url) {
        String origin = LiveSessionPolicy.origin(url, true);
        if (origin == null) return "";
        while (pending.size() >= 32) pending.remove(pending.keySet().iterator().next());
        String token = UUID.randomUUID().toString();
        pending.put(token, origin);
        return token;
    }

    public static synchronized boolean consume(String token, String url) {
        String origin = pending.remove(token);
        // Removal happens first, so even a mismatched attempt spends the token.
        return origin != null && origin.equals(LiveSessionPolicy.origin(url, true));
    }
}
