/*
 * Decides whether a URL may be fetched for an in-app media preview.
 */
package com.chat.uikit.feed;

import com.chat.base.net.MediaCdnPolicy;

import okhttp3.HttpUrl;

public final class FeedMediaPolicy {
    private FeedMediaPolicy(){}
    /**
     * Accepts a URL without a fragment that MediaCdnPolicy allows as a CDN, or an API-origin path
     * under /v1/file/preview/ with a non-empty remainder, no dot, slash, backslash or NUL
     * segments, and only v, revision, version or t query keys.
     */
    public static boolean allowed(String value){HttpUrl url=value==null?null:HttpUrl.parse(value);if(url==null||url.fragment()!=null)return false;if(MediaCdnPolicy.allowedCdn(url))return true;if(!MediaCdnPolicy.apiOrigin(url)||!url.encodedPath().startsWith("/v1/file/preview/")||url.encodedPath().equals("/v1/file/preview/"))return false;for(String segment:url.pathSegments())if(segment.equals(".")||segment.equals("..")||segment.indexOf('/')>=0||segment.indexOf('\\')>=0||segment.indexOf('\0')>=0)return false;for(String name:url.queryParameterNames())if(!name.equals("v")&&!name.equals("revision")&&!name.equals("version")&&!name.equals("t"))return false;return true;}
}
