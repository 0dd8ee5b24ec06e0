package com.chat.base.net;

import com.chat.base.config.WKApiConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import okhttp3.HttpUrl;

/**
 * Where app media may be fetched from: the media CDN hosts (https only; the setting "wk.media.cdn", a
 * comma-separated host list) and the API's own origin (scheme, host and port of WKApiConfig.baseUrl).
 */
public final class MediaCdnPolicy {
    private MediaCdnPolicy() {
    }

    public static boolean allowedCdn(HttpUrl url) {
        if (url == null || !url.isHttps()) return false;
        Set<String> hosts = new HashSet<>(Arrays.asList(System.getProperty("wk.media.cdn", "").split(",")));
        return hosts.contains(url.host());
    }

    public static boolean apiOrigin(HttpUrl url) {
        HttpUrl api = HttpUrl.parse(WKApiConfig.baseUrl);
        return url != null && api != null && url.scheme().equals(api.scheme())
                && url.host().equals(api.host()) && url.port() == api.port();
    }
}
