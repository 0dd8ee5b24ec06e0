/*
 * Builds one Retrofit over the shared OkHttp client, so services made from it carry the session
 * headers, logging and routing. It converts bodies with fastjson and returns RxJava 3 types. The
 * Holder class creates the instance on the first getInstance call.
 */
package com.chat.base.net;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.chat.base.config.WKApiConfig;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

/** The Retrofit of the API, on WKApiConfig.baseUrl, reading and writing JSON with fastjson. */
public class RetrofitUtils {
    private static final class Holder {
        private static final RetrofitUtils INSTANCE = new RetrofitUtils();
    }

    private final Retrofit retrofit;

    private RetrofitUtils() {
        // baseUrl is read only here, so a later change to WKApiConfig.baseUrl does not reach this
        // Retrofit. Retrofit rejects a base URL whose path does not end in '/'.
        retrofit = new Retrofit.Builder()
                .baseUrl(WKApiConfig.baseUrl)
                .client(OkHttpUtils.getInstance().getOkHttpClient())
                .addConverterFactory(Retrofit2ConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build();
    }

    public static RetrofitUtils getInstance() {
        return Holder.INSTANCE;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }
}
