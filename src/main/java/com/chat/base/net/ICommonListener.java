/*
 * A callback that hears one outcome as a code and message.
 */
package com.chat.base.net;

public interface ICommonListener {
    void onResult(int code, String msg);
}
