/*
 * Hears a typed request's result, or its failure code and message.
 */
package com.chat.base.net;

public interface IRequestResultListener<T> {
    void onSuccess(T result);

    void onFail(int code, String msg);
}
