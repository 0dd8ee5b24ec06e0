/*
 * Declares two Retrofit endpoints: one reads the user's Dream asset balances, the other checks the
 * login password. The password check sends a JSON body and answers with a CommonResponse.
 */
package com.chat.uikit.user.service;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;
import com.chat.uikit.enity.DreamAssetBalances;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface DreamAccountService {

    @GET("user/dream/balances")
    Observable<DreamAssetBalances> getDreamAssetBalances();

    @POST("user/verify/password")
    Observable<CommonResponse> verifyLoginPassword(@Body JSONObject body);
}
