// Stand-in for the Honor push SDK (com.hihonor.push, a vendor service): only the members this project calls.
package com.hihonor.push.sdk;

/** The answer to a push-client request. */
public interface HonorPushCallback<T> {
    void onSuccess(T value);

    void onFailure(int errorCode, String errorString);
}
