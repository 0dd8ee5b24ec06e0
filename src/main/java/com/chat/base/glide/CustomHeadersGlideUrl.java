/*
 * Overrides the headers GlideUrl would report with the map given to the constructor, which is
 * stored by reference and returned as is.
 */
package com.chat.base.glide;

import com.bumptech.glide.load.model.GlideUrl;

import java.util.Map;

public class CustomHeadersGlideUrl extends GlideUrl {
    private final Map<String, String> headers;
    public CustomHeadersGlideUrl(String url, Map<String, String> headers) {
        super(url);
        this.headers = headers;
    }
    public Map<String, String> getHeaders() {
        return headers;
    }

}
