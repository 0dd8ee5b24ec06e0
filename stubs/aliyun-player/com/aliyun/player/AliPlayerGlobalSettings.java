// Stand-in for the player SDK's AliPlayerGlobalSettings (the SDK is not served here): keeps the
// process-wide settings it is given.
package com.aliyun.player;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AliPlayerGlobalSettings {
    private static final Map<Integer, Integer> OPTIONS = new ConcurrentHashMap<>();
    private static volatile boolean localCache;
    private static volatile String localCacheDir;
    private static volatile long[] clearConfig = new long[3];

    private AliPlayerGlobalSettings() { }

    public static void enableLocalCache(boolean enable, int maxBufferMemoryKB, String dir) {
        localCache = enable;
        localCacheDir = dir;
    }

    public static void setCacheFileClearConfig(long expireMin, long maxCapacityMB, long freeStorageMB) {
        clearConfig = new long[]{expireMin, maxCapacityMB, freeStorageMB};
    }

    public static void setOption(int option, int value) { OPTIONS.put(option, value); }
}
