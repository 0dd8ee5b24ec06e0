/*
 * Builds plain share text for a feed item: a header with the publisher, or a default name when it
 * is blank, then title and content, then media links while the media has not expired, then the
 * original link. Each link is resolved by the caller's function and passed through safeUrl, and a
 * rejected link is replaced by a bracketed placeholder rather than dropped. The media predicate is
 * an extra check that applies to media links only.
 */
package com.chat.uikit.feed;

import com.chat.uikit.social.SocialMediaPolicy;

import java.net.URI;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;

/** Builds the share text for a feed item, keeping only sanitized links. */
public final class FeedSharePayload {
    private FeedSharePayload() {}
    /**
     * Key derived from the item id, so id 42 gives feed_42.
     */
    public static String key(FeedItem item) { return "feed_" + item.id; }

    public static String text(FeedItem item, Function<String,String> resolve,
                              Predicate<String> media, long now) {
        StringBuilder out = new StringBuilder("[快讯] ")
                .append(blank(item.publisher_name) ? "官方助手" : item.publisher_name);
        if (!blank(item.link_title)) out.append('\n').append(item.link_title);
        if (!blank(item.content)) out.append('\n').append(item.content);
        if (!SocialMediaPolicy.expired(item.media_status, item.media_expires_at, now)) {
            if (item.imgs != null) for (String p : item.imgs) appendMedia(out, p, resolve, media);
            appendMedia(out, item.video_url, resolve, media);
        } else if ((item.imgs != null && !item.imgs.isEmpty()) || !blank(item.video_url)) {
            out.append("\n[媒体已过期，未分享媒体链接]");
        }
        append(out, item.link_url, resolve);
        return out.toString();
    }

    private static void appendMedia(StringBuilder out, String p, Function<String,String> r,
                                    Predicate<String> media) {
        if (blank(p)) return;
        String u = safeUrl(r.apply(p));
        if (!u.isEmpty() && media.test(u)) out.append('\n').append(u);
        else out.append("\n[媒体链接不可分享]");
    }

    private static void append(StringBuilder out, String p, Function<String,String> r) {
        if (blank(p)) return;
        String u = safeUrl(r.apply(p));
        if (!u.isEmpty()) out.append('\n').append(u);
        else out.append("\n[原文链接不可分享]");
    }

    /**
     * Accepts only https URLs that have a host, no user info, and the default port or 443; any
     * credential-like query key rejects the whole link. Keys are compared in lower case, so
     * ?X-Amz-Date=1 returns empty, and parse errors also return empty.
     */
    public static String safeUrl(String value) {
        if (blank(value)) return "";
        try {
            URI uri = new URI(value.trim());
            String scheme = uri.getScheme();
            if (!"https".equalsIgnoreCase(scheme) || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) return "";
            String query = uri.getQuery();
            // Only the part before the first '=' is checked; values are not inspected.
            if (query != null) for (String pair : query.split("&")) {
                    String key = pair.split("=", 2)[0].toLowerCase(Locale.ROOT);
                    if (key.contains("token") || key.contains("signature")
                            || key.contains("credential") || key.equals("authorization")
                            || key.equals("password") || key.equals("sig") || key.equals("expires")
                            || key.equals("expiry") || key.equals("access_key")
                            || key.equals("accesskey") || key.equals("secret")
                            || key.equals("auth") || key.equals("session")
                            || key.equals("sessionid") || key.equals("auth_key")
                            || key.equals("authkey") || key.equals("auth-key")
                            || key.equals("api_key") || key.equals("apikey")
                            || key.startsWith("x-goog-") || key.equals("ossaccesskeyid")
                            || key.startsWith("x-amz-") || key.startsWith("x-oss-")) return "";
            }
            String normalized = uri.toASCIIString();
            int fragment = normalized.indexOf('#');
            return fragment < 0 ? normalized : normalized.substring(0, fragment);
        } catch (Exception ignored) { return ""; }
    }
    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }
}
