// Stand-in for the player SDK's InfoCode (the SDK is not served here).
package com.aliyun.player.bean;

public enum InfoCode {
    Unknown(-1), CurrentPosition(2), DemuxerTraceID(104);

    private final int value;

    InfoCode(int value) { this.value = value; }

    public int getValue() { return value; }
}
