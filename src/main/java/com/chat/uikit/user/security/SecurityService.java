/*
 * Declares the Retrofit endpoints for account security. They cover deleting the account, setting
 * the chat password, listing and signing out signed-in devices, and reading, adding and removing
 * blacklist entries. Each method returns an Observable that the caller subscribes to.
 */
package com.chat.uikit.user.security;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;
import com.chat.uikit.user.security.entity.LoggedDevice;
import com.chat.uikit.user.security.entity.UserBlackListEntity;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface SecurityService {

    @POST("user/destroy")
    Observable<CommonResponse> accountDestroy(@Body JSONObject body);

    @POST("user/chatpwd")
    Observable<CommonResponse> chatPwdSet(@Body JSONObject body);

    @GET("user/devices")
    Observable<List<LoggedDevice>> getDevices();

    /**
     * The id is sent as a path segment. getDevices supplies these ids as LoggedDevice.device_id.
     */
    @DELETE("user/devices/{device_id}")
    Observable<CommonResponse> loggedDeviceDel(@Path("device_id") String deviceId);

    @GET("user/blacklists")
    Observable<List<UserBlackListEntity>> getMineUserBlackList();

    /**
     * Adding and removing share the path user/blacklist/{uid}, and only POST or DELETE tells them
     * apart. The list itself is read from the plural user/blacklists.
     */
    @POST("user/blacklist/{uid}")
    Observable<CommonResponse> addBlackList(@Path("uid") String uid);

    @DELETE("user/blacklist/{uid}")
    Observable<CommonResponse> removeBlackList(@Path("uid") String uid);
}
