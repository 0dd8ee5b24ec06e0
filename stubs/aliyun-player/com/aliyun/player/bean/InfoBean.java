// Stand-in for the player SDK's InfoBean (the SDK is not served here).
package com.aliyun.player.bean;

public class InfoBean {
    private InfoCode code = InfoCode.Unknown;
    private long extraValue;
    private String extraMsg;

    public InfoCode getCode() { return code; }
    public long getExtraValue() { return extraValue; }
    public String getExtraMsg() { return extraMsg; }
}
