// Stand-in for the player SDK's ErrorInfo (the SDK is not served here).
package com.aliyun.player.bean;

public class ErrorInfo {
    private ErrorCode code;

    public ErrorCode getCode() { return code; }
}
