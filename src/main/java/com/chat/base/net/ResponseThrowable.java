package com.chat.base.net;

/** A failed request as the listeners see it: a code, a message and the raw error body. */
public class ResponseThrowable extends Exception {
    private final int code;
    private final String errJson;

    public ResponseThrowable(int code, String message, String errJson) {
        super(message);
        this.code = code;
        this.errJson = errJson;
    }

    public int getCode() {
        return code;
    }

    public String getErrJson() {
        return errJson;
    }
}
