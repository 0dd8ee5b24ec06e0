// Stand-in for the player SDK's ErrorInfo (the SDK is not served here).
package com.aliyun.player.bean;

public class ErrorInfo {
    private ErrorCode code;
    private String msg;

    public ErrorCode getCode() { return code; }
    public void setCode(ErrorCode value) { code = value; }
    public String getMsg() { return msg; }
    public void setMsg(String value) { msg = value; }
}
