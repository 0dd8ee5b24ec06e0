// Stand-in for the Honor push SDK (com.hihonor.push, a vendor service): only the members this project calls.
// It answers as a phone without the vendor's push service does: push is not supported and no token is issued.
package com.hihonor.push.sdk;

import android.content.Context;

public final class HonorPushClient {
    /** The error code of a request on a device without the service. */
    public static final int ERROR_NOT_SUPPORTED = 8002001;
    private static final HonorPushClient INSTANCE = new HonorPushClient();

    private HonorPushClient() {
    }

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public boolean checkSupportHonorPush(Context context) {
        return false;
    }

    public void init(Context context, boolean autoInitToken) {
    }

    public void getPushToken(HonorPushCallback<String> callback) {
        callback.onFailure(ERROR_NOT_SUPPORTED, "push service not supported on this device");
    }
}
