/*
 * Recognises one narrow URL shape for a short-drama player and extracts its two numeric ids.
 * candidate checks only the host and path, destination applies the full rule set and returns the
 * id pair or null, and canonical rebuilds a fixed URL from that pair.
 */
package com.chat.base.webview;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RongYanShortDramaLinks {
    public static final String PENDING_KEY = "rongyan_pending_shortdrama_link";
    public static final String OPEN_ENDPOINT = "rongyan_open_shortdrama_link";

    private static final Pattern TARGET = Pattern.compile(
            "/pages/player/index\\?id=([1-9][0-9]{0,17})&episode_id=([1-9][0-9]{0,17})");

    private RongYanShortDramaLinks() {
    }

    public static boolean candidate(String url) {
        try {
            URI uri = new URI(url);
            return "api.drama.example".equals(uri.getHost()) && ("/shortdrama/".equals(uri.getPath()) || "/shortdrama".equals(uri.getPath()));
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String[] destination(String url) {
        // Refusing any '%' or backslash up front means the pattern only ever sees literal
        // characters, never an encoded form.
        if (url == null || url.contains("%") || url.contains("\\")) {
            return null;
        }
        try {
            URI uri = new URI(url);
            if (!candidate(url) || !"https".equals(uri.getScheme()) || uri.getUserInfo() != null ||
                    (uri.getPort() != -1 && uri.getPort() != 443) || uri.getRawQuery() != null ||
                    uri.getRawFragment() == null) {
                return null;
            }
            // The whole fragment must match, and each id is 1 to 18 digits with no leading zero.
            // For example, '/pages/player/index?id=12&episode_id=3' yields {"12", "3"}, while
            // id=012 yields null.
            Matcher matcher = TARGET.matcher(uri.getRawFragment());
            return matcher.matches() ? new String[]{matcher.group(1), matcher.group(2)} : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String canonical(String[] parts) {
        return parts == null ? null : "https://api.drama.example/shortdrama/#/pages/player/index?id=" + parts[0] + "&episode_id=" + parts[1];
    }
}
