/*
 * Rewrites an avatar URL so it carries exactly one v query parameter set to the given version. The
 * path, any other parameters in their original order, and any fragment are kept.
 */
package com.chat.base.glide;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class AvatarUrlVersion {
    private AvatarUrlVersion() {}

    /** Replaces every existing {@code v} query parameter with the given version. */
    public static String withVersion(String url, String version) {
        if (url == null || url.isEmpty() || version == null || version.isEmpty()) return url;
        // The fragment is split off first, so a '?' or '&' inside it is never read as part of the
        // query.
        int fragmentAt = url.indexOf('#'), questionAt;
        String withoutFragment = fragmentAt < 0 ? url : url.substring(0, fragmentAt);
        String fragment = fragmentAt < 0 ? "" : url.substring(fragmentAt);
        String base;
        String query;
        questionAt = withoutFragment.indexOf('?');
        base = questionAt < 0 ? withoutFragment : withoutFragment.substring(0, questionAt);
        query = questionAt < 0 ? "" : withoutFragment.substring(questionAt + 1);
        StringBuilder output = new StringBuilder(base).append('?');
        try {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                String raw = pair.split("=", 2)[0], key = raw;
                // Keys are compared in decoded form, so an encoded key such as %76 is dropped too;
                // a malformed escape leaves the raw key in place.
                try { key = URLDecoder.decode(raw, "UTF-8"); } catch (IllegalArgumentException ignored) {}
                if (!"v".equals(key)) output.append(pair).append('&');
            }
            // Example: a/b?x=1&v=2#f with version 3 becomes a/b?x=1&v=3#f, and a URL with no query
            // gains ?v=3.
            return output.append("v=").append(URLEncoder.encode(version, "UTF-8"))
                    .append(fragment).toString();
        } catch (UnsupportedEncodingException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
