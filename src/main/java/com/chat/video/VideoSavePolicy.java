package com.chat.video;

import com.chat.base.net.MediaCdnPolicy;

import okhttp3.HttpUrl;

/** Which remote videos may be downloaded into the album: those of the media CDN or of the API's own origin. */
final class VideoSavePolicy {
    private VideoSavePolicy() {
    }

    static boolean allowedRemote(String value) {
        HttpUrl url = value == null ? null : HttpUrl.parse(value);
        return url != null && url.fragment() == null && (MediaCdnPolicy.allowedCdn(url) || MediaCdnPolicy.apiOrigin(url));
    }
}
