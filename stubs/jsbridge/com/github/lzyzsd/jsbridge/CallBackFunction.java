// Stand-in for JsBridge (com.github.lzyzsd:jsbridge, not served here): the answer path of one call.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
