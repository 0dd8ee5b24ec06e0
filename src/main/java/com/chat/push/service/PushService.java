/*
 * Retrofit declaration of the POST to user/device_token, sending the JSON object as the request
 * body.
 */
package com.chat.push.service;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PushService {

    @POST("user/device_token")
    Observable<CommonResponse> registerDeviceToken(@Body JSONObject body);
}
