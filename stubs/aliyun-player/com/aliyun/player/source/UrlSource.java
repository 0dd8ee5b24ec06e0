// Stand-in for the player SDK's UrlSource (the SDK is not served here).
package com.aliyun.player.source;

public class UrlSource {
    private String uri;

    public String getUri() { return uri; }
    public void setUri(String value) { uri = value; }
}
