/*
 * Retrofit declarations of the login routes: each method maps to one HTTP call whose JSON reply is
 * read into the named entity and delivered as an RxJava Observable. LoginModel builds the bodies
 * and hands each Observable to its request helper.
 */
package com.chat.login.service;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.net.entity.CommonResponse;
import com.chat.login.entity.DeviceAuthCodeResult;
import com.chat.login.entity.DeviceLoginQrResult;
import com.chat.login.entity.DeviceLoginQrStatus;
import com.chat.login.entity.LoginResult;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The login API: the pre-login routes of PreloginRoutePolicy, and setting the name after it. */
public interface LoginService {
    /**
     * Answers as LoginResult rather than UserInfoEntity, so device_auth can be read when no token
     * comes back.
     */
    @POST("user/login")
    Observable<LoginResult> login(@Body JSONObject body);

    @POST("sms/user/register")
    Observable<CommonResponse> registerCode(@Body JSONObject body);

    @POST("user/register")
    Observable<UserInfoEntity> register(@Body JSONObject body);

    @POST("sms/user/identity")
    Observable<CommonResponse> resetCode(@Body JSONObject body);

    @POST("user/forgetpwd")
    Observable<CommonResponse> resetPassword(@Body JSONObject body);

    @POST("user/device_auth/request")
    Observable<DeviceAuthCodeResult> requestDeviceAuthCode(@Body JSONObject body);

    @POST("user/device_auth/verify")
    Observable<UserInfoEntity> verifyDeviceAuthCode(@Body JSONObject body);

    /**
     * The QR routes are GETs with query parameters and no device body: loginuuid takes a uid,
     * loginstatus the uuid it returned.
     */
    @GET("user/loginuuid")
    Observable<DeviceLoginQrResult> deviceLoginQr(@Query("uid") String uid);

    @GET("user/loginstatus")
    Observable<DeviceLoginQrStatus> deviceLoginQrStatus(@Query("uuid") String uuid);

    /**
     * The code is a path segment, which Retrofit URL-encodes by default.
     */
    @POST("user/login_authcode/{code}")
    Observable<UserInfoEntity> loginWithAuthCode(@Path("code") String code, @Body JSONObject body);

    /**
     * A PUT on the current user, used only to change its name.
     */
    @PUT("user/current")
    Observable<CommonResponse> updateName(@Body JSONObject body);
}
