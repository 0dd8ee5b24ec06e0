// Stand-in for the player SDK's MediaLoader (the SDK is not served here). It keeps the set of URLs
// being prefetched and their paused state; it fetches nothing.
package com.aliyun.loader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaLoader {
    private static final MediaLoader INSTANCE = new MediaLoader();
    /** URL -> paused. */
    private final Map<String, Boolean> loads = new ConcurrentHashMap<>();

    public static MediaLoader getInstance() { return INSTANCE; }

    public void load(String url, long durationMs) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("empty url");
        }
        loads.put(url, false);
    }

    public void pause(String url) { loads.replace(url, true); }
    public void resume(String url) { loads.replace(url, false); }
    public void cancel(String url) { loads.remove(url); }
}
