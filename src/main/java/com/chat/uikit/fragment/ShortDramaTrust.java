package com.chat.uikit.fragment;

/** Exact-matching URL and text rules for the short-drama entry. */
public final class ShortDramaTrust {
    public static final String ORIGIN = "https://api.drama.example";
    public static final String ENTRY = ORIGIN + "/shortdrama/";

    private ShortDramaTrust() {}

    /** Builds the share URL after validating numeric identifiers. */
    public static String shareLink(String contentId, String episodeId) {
        // Ids must be positive decimals without leading zeros and at most 18 digits. For example,
        // "42" passes but "042" and "-1" fail. This way they add no URL syntax when concatenated.
        if (contentId == null || !contentId.matches("[1-9]\\d{0,17}") || episodeId == null || !episodeId.matches("[1-9]\\d{0,17}")) return null;
        return ENTRY + "#/pages/player/index?id=" + contentId + "&episode_id=" + episodeId;
    }

    /** Rejects control characters, oversized text, or text containing the token. */
    public static String shareTitle(String raw, String token) {
        // The (?s) flag lets the pattern see control characters across line breaks. Text must also
        // stay within 120 chars and must not contain the token.
        if (raw == null || raw.length() > 120 || raw.matches("(?s).*[\\p{Cntrl}].*")
                || (token != null && !token.isEmpty() && raw.contains(token))) return null;
        // An empty title falls back to a fixed default.
        return raw.isEmpty() ? "融言短剧" : raw;
    }

    /** True when the flag is set and the entry is exactly ENTRY. */
    public static boolean configured(boolean flag, String entry) {
        return flag && ENTRY.equals(entry);
    }

    /** True when both the flag and the entry are absent. */
    public static boolean absent(Boolean flag, String entry) {
        // These are boxed values, so null means the key was missing, which is distinct from false.
        return flag == null && entry == null;
    }

    /** Matches the manifest fields by exact value. */
    public static boolean manifestValid(Object flag, Object entry) {
        // Takes Object so parsed JSON values compare directly. A string "true" or a differently
        // spelled entry fails.
        return Boolean.TRUE.equals(flag) && ENTRY.equals(entry);
    }

    /** Returns the lower-cased HTTPS origin, or null if the value is not a bare origin. */
    public static String canonicalOrigin(String value) {
        try {
            java.net.URI uri = new java.net.URI(value);
            // Only a bare https origin passes: no userinfo, query or fragment, a path of at most
            // "/", and port 443 or none.
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getRawQuery() != null
                    || uri.getFragment() != null || !(uri.getPath().isEmpty() || "/".equals(uri.getPath()))) return null;
            return "https://" + uri.getHost().toLowerCase(java.util.Locale.ROOT);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Allows HTTPS media from a trusted origin; on ORIGIN only below /shortdrama/. */
    public static boolean allowedMedia(String value, java.util.Set<String> trusted) {
        try {
            java.net.URI uri = new java.net.URI(value);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getFragment() != null) return false;
            String origin = "https://" + uri.getHost().toLowerCase(java.util.Locale.ROOT);
            // The trusted set must hold lower-case origins in the form canonicalOrigin returns.
            // On ORIGIN the decoded path must not contain "." or ".." segments.
            return trusted.contains(origin) && (!ORIGIN.equals(origin) || (uri.getPath().startsWith("/shortdrama/")
                    && !uri.getPath().matches("(?s).*(^|/)\\.{1,2}(/|$).*")));
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Uses the manifest result when both keys are absent, otherwise the exact configuration. */
    public static boolean effective(Boolean flag, String entry, boolean valid) {
        // Any explicit configuration wins, even an invalid one. The manifest result counts only
        // when both keys are missing.
        return absent(flag, entry) ? valid : Boolean.TRUE.equals(flag) && ENTRY.equals(entry);
    }

    /** Rejects encoded or backslashed input, userinfo, queries, other ports and non-normalized paths. */
    public static boolean allowed(String value) {
        // Checked before parsing because URI decodes escapes in getPath, so "%2e%2e" would read as
        // "..".
        if (value == null || value.contains("%") || value.contains("\\")) return false;
        try {
            java.net.URI uri = new java.net.URI(value);
            return "https".equals(uri.getScheme()) && "api.drama.example".equals(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null
                    && uri.getRawQuery() == null && uri.getPath().startsWith("/shortdrama/")
                    && uri.normalize().getPath().equals(uri.getPath());
        } catch (Exception ignored) {
            return false;
        }
    }
}
