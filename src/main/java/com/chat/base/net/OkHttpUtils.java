package com.chat.base.net;

import com.chat.base.config.WKConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The one HTTP client of the API. Every request carries the session's token and uid headers,
 * which the server authenticates and BaseObserver compares against the live session; then it is
 * logged (LogInterceptor) and routed to the network pool's best node (NetworkRouteInterceptor,
 * last, since it makes the call itself).
 */
public class OkHttpUtils {
    private static final class Holder {
        private static final OkHttpUtils INSTANCE = new OkHttpUtils();
    }

    private final OkHttpClient client;

    private OkHttpUtils() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    Request.Builder builder = request.newBuilder();
                    String token = WKConfig.getInstance().getToken();
                    if (request.header("token") == null && token != null && !token.isEmpty()) {
                        builder.header("token", token);
                    }
                    String uid = WKConfig.getInstance().getUid();
                    if (request.header("uid") == null && uid != null && !uid.isEmpty()) {
                        builder.header("uid", uid);
                    }
                    return chain.proceed(builder.build());
                })
                .addInterceptor(new LogInterceptor())
                .addInterceptor(new NetworkRouteInterceptor())
                .build();
    }

    public static OkHttpUtils getInstance() {
        return Holder.INSTANCE;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }
}
