/*
 * Sends this device's push token to the server. registerDeviceToken puts the token, bundle id and
 * device type into a JSON body and posts it through PushService.
 */
package com.chat.push.service;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;

/** Hands the vendor push token of this device to the server, which pushes to it while the app is away. */
public class PushModel extends WKBaseModel {
    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to get it.
     */
    private static final PushModel instance = new PushModel();

    private PushModel() {
    }

    public static PushModel getInstance() {
        return instance;
    }

    public void registerDeviceToken(String token, String bundleId, String type) {
        JSONObject body = new JSONObject();
        body.put("device_token", token);
        body.put("bundle_id", bundleId);
        body.put("device_type", type);
        // Fire and forget: success is ignored, and a failure is only logged with its code, without
        // retry.
        request(createService(PushService.class).registerDeviceToken(body), new IRequestResultListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
            }

            @Override
            public void onFail(int code, String msg) {
                Log.w("VendorPush", "device token not registered code=" + code);
            }
        });
    }
}
