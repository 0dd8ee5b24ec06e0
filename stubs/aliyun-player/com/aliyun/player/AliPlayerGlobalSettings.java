// Stand-in for the player SDK's AliPlayerGlobalSettings (the SDK is not served here): keeps the
// process-wide options it is given; there is no engine to apply them to.
package com.aliyun.player;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AliPlayerGlobalSettings {
    private static final Map<String, Object> SETTINGS = new ConcurrentHashMap<>();

    private AliPlayerGlobalSettings() { }

    public static void enableLocalCache(boolean enable, int maxBufferMemoryKB, String dir) {
        SETTINGS.put("localCache", enable ? dir : "");
    }

    public static void setCacheFileClearConfig(long expireMin, long maxCapacityMB, long freeStorageMB) {
        SETTINGS.put("cacheClear", new long[]{expireMin, maxCapacityMB, freeStorageMB});
    }

    public static void setOption(int option, int value) { SETTINGS.put("option" + option, value); }
}
