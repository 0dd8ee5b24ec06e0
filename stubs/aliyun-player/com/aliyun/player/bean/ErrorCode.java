// Stand-in for the player SDK's ErrorCode (the SDK is not served here).
package com.aliyun.player.bean;

public enum ErrorCode {
    ERROR_UNKNOWN(0x20000000), ERROR_NETWORK_UNKNOWN(0x20030000), ERROR_LOADING_TIMEOUT(0x20030002);

    private final int value;

    ErrorCode(int value) { this.value = value; }

    public int getValue() { return value; }
}
