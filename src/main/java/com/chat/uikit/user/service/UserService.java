/*
 * Declares the Retrofit endpoints behind UserModel for help, invites, settings, real-name
 * verification and the login and pay passwords. Several paths serve both a read and a write that
 * differ only by HTTP method. These are GET and PUT on user/invite, user/my/setting and
 * user/loginpwd, and GET and POST on user/realname.
 */
package com.chat.uikit.user.service;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.net.entity.CommonResponse;
import com.chat.uikit.enity.HelpArticleEntity;
import com.chat.uikit.enity.HelpQueryEntity;
import com.chat.uikit.enity.VercodeEntity;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface UserService {

    @GET("user/help/articles")
    Observable<List<HelpArticleEntity>> helpArticles();

    @POST("user/help/query")
    Observable<HelpQueryEntity> helpQuery(@Body JSONObject body);

    @GET("user/invite")
    Observable<VercodeEntity> invite();

    /**
     * Sends no body; the PUT on the invite path is itself the action.
     */
    @PUT("user/invite")
    Observable<CommonResponse> inviteAction();

    @GET("user/my/setting")
    Observable<UserInfoEntity.Setting> getMySetting();

    @PUT("user/my/setting")
    Observable<CommonResponse> updateUserSetting(@Body JSONObject body);

    @GET("user/realname")
    Observable<UserModel.RealNameStatus> getRealNameStatus();

    @POST("user/realname")
    Observable<UserModel.RealNameStatus> submitRealName(@Body JSONObject body);

    @GET("user/loginpwd")
    Observable<UserModel.LoginPasswordStatus> getLoginPasswordStatus();

    @PUT("user/loginpwd")
    Observable<CommonResponse> updateLoginPassword(@Body JSONObject body);

    @POST("user/loginpwd/sms")
    Observable<CommonResponse> sendSetLoginPasswordCode();

    @POST("user/loginpwd/set")
    Observable<CommonResponse> setLoginPasswordBySms(@Body JSONObject body);

    @POST("user/paypwd/sms")
    Observable<CommonResponse> sendPayPasswordCode();

    @POST("user/paypwd/verify")
    Observable<CommonResponse> verifyPayPasswordCode(@Body JSONObject body);

    /**
     * The new pay password goes as pay_pwd. In UserModel's flow this PUT comes last, after
     * user/paypwd/sms and user/paypwd/verify.
     */
    @PUT("user/paypwd")
    Observable<CommonResponse> resetPayPassword(@Body JSONObject body);
}
