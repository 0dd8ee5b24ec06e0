// Stand-in for the player SDK's PlayerConfig (the SDK is not served here): the buffer and network
// settings the app reads and writes.
package com.aliyun.player.nativeclass;

public class PlayerConfig {
    public int mMaxDelayTime = 5000;
    public int mMaxBufferDuration = 50000;
    public int mHighBufferDuration = 3000;
    public int mStartBufferDuration = 500;
    public int mNetworkTimeout = 15000;
    public int mNetworkRetryCount = 2;
    public boolean mEnableLocalCache = true;
    public boolean mEnableStrictAuthMode;
}
