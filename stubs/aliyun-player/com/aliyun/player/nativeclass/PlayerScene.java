// Stand-in for the player SDK's PlayerScene (the SDK is not served here).
package com.aliyun.player.nativeclass;

public enum PlayerScene { NONE, LONG, MEDIUM, SHORT, LIVE, RTS_LIVE }
