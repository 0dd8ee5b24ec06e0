// Stand-in for GSYVideoPlayer (not served here): the playback cache's settings and its lookup.
package com.shuyu.gsyvideoplayer.cache;

import android.content.Context;

import java.io.File;

public class ProxyCacheManager {
    public static int DEFAULT_MAX_SIZE = 512 * 1024 * 1024;
    public static int DEFAULT_MAX_COUNT = -1;
    private static final ProxyCacheManager INSTANCE = new ProxyCacheManager();

    public static ProxyCacheManager instance() {
        return INSTANCE;
    }

    /** Whether the url is fully cached in the folder; this player caches nothing, so never. */
    public boolean cachePreview(Context context, File cacheDir, String url) {
        return false;
    }
}
