package com.chat.base.config;

import android.text.TextUtils;

/**
 * Where the API and media live. The API base URL is a setting: the system property "wk.api.url"
 * (for example http://127.0.0.1:8090/v1/), else the production host. Retrofit paths are relative
 * to it ("user/account/status"), while the network pool's own paths start with "/v1/", so the
 * base URL always ends in "/v1/". The web pages' base ("/web/" of the API's origin) is the
 * setting "wk.web.url".
 */
public class WKApiConfig {
    public static String baseUrl = withSlash(System.getProperty("wk.api.url", "https://api.chat.example/v1/"));
    public static String baseWebUrl = withSlash(System.getProperty("wk.web.url", origin(baseUrl) + "/web/"));

    private WKApiConfig() {
    }

    /** The RTC (LiveKit) server URL: system property "wk.rtc.url", else the production host. */
    public static String getRtcUrl() {
        return System.getProperty("wk.rtc.url", "wss://rtc.chat.example");
    }

    /**
     * Turns a path the server returned into a URL: "file/preview/a.png" is taken relative to the
     * base URL, "/v1/file/preview/a.png" relative to its origin; full URLs and local files stay.
     */
    public static String getShowUrl(String url) {
        if (TextUtils.isEmpty(url)) return "";
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:")
                || url.startsWith("content:") || new java.io.File(url).isFile()) {
            return url;
        }
        return url.startsWith("/") ? origin(baseUrl) + url : baseUrl + url;
    }

    public static String getAvatarUrl(String uid) {
        return baseUrl + "users/" + uid + "/avatar";
    }

    public static String getGroupAvatarUrl(String groupNo) {
        return baseUrl + "groups/" + groupNo + "/avatar";
    }

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    /** "https://host:port" of a URL, without the path. */
    private static String origin(String url) {
        int start = url.indexOf("://");
        int end = url.indexOf('/', start < 0 ? 0 : start + 3);
        return end < 0 ? url : url.substring(0, end);
    }
}
