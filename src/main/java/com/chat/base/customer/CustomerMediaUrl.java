/*
 * Recognises chat file URLs by a strict path pattern that ends in a UUID, then rewrites them to
 * one https form or extracts the UUID. A URL qualifies only if it is relative or on an accepted
 * host. normalize and fileId both go through owned(), so a value either fully qualifies or is
 * treated as foreign. resourceHost works separately and only reports a lower-cased host.
 */
package com.chat.base.customer;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CustomerMediaUrl {
    public static final String HOST = "api.chatapp.example";
    /**
     * The leading slash and the "api/" prefix are optional, so "/v1/chat/files/<uuid>" and
     * "api/v1/chat/files/<uuid>" both match; the UUID is group 1, and the anchors forbid anything
     * after it in the raw path.
     */
    private static final Pattern FILE = Pattern.compile("^/?(?:api/)?v1/chat/files/([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})$");

    private static URI owned(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            URI uri = new URI(value);
            // Rejects any user-info part, and any authority that Java could not parse into a host.
            if (uri.getRawUserInfo() != null || (uri.getRawAuthority() != null && uri.getHost() == null)) return null;
            if (uri.isAbsolute()) {
                if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) return null;
                String host = uri.getHost();
                if (!"api.chatapp.example".equalsIgnoreCase(host) && !"localhost".equalsIgnoreCase(host) && !"127.0.0.1".equals(host)) return null;
            } else if (uri.getRawAuthority() != null) {
                return null;
            }
            return FILE.matcher(uri.getRawPath()).matches() ? uri : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String normalize(String value) {
        URI uri = owned(value);
        // Values that fail the gate, null included, come back unchanged.
        if (uri == null) return value;
        return "https://" + HOST + "/api/v1/chat/files/" + fileId(value)
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
    }

    public static String fileId(String value) {
        URI uri = owned(value);
        if (uri == null) return "";
        Matcher matcher = FILE.matcher(uri.getRawPath());
        return matcher.matches() ? matcher.group(1) : "";
    }

    public static String resourceHost(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            // A null value throws inside the try and yields ""; bracketed IPv6 hosts fail the
            // character class.
            return uri.getRawUserInfo() == null && host != null && host.matches("[A-Za-z0-9.-]{1,100}")
                    ? host.toLowerCase(Locale.ROOT) : "";
        } catch (Exception ignored) {
            return "";
        }
    }
}
