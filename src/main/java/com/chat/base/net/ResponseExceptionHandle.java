package com.chat.base.net;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import retrofit2.HttpException;

/**
 * Turns a request error into a ResponseThrowable. An HTTP error keeps its status code, its body as
 * errJson and the body's "msg" as the message; any other error (no connection, a timeout, an
 * unreadable answer) is code -1.
 */
public class ResponseExceptionHandle {
    private static final class Holder {
        private static final ResponseExceptionHandle INSTANCE = new ResponseExceptionHandle();
    }

    private ResponseExceptionHandle() {
    }

    public static ResponseExceptionHandle getInstance() {
        return Holder.INSTANCE;
    }

    public ResponseThrowable handleException(Throwable e) {
        if (e instanceof HttpException) {
            HttpException http = (HttpException) e;
            String body = "";
            String msg = "";
            try {
                if (http.response() != null && http.response().errorBody() != null) {
                    body = http.response().errorBody().string();
                    JSONObject json = JSON.parseObject(body);
                    if (json != null) msg = json.getString("msg");
                }
            } catch (Exception ignored) {
                // An error body that was already read, or is not JSON, leaves only the status.
            }
            if (msg == null || msg.isEmpty()) msg = http.message();
            return new ResponseThrowable(http.code(), msg, body);
        }
        return new ResponseThrowable(-1, e == null ? "" : e.getMessage(), "");
    }
}
