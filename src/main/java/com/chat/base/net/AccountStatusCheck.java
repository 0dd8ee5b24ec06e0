/*
 * Asks the server for the signed-in account's status and turns the reply into an AccountStatusGate
 * decision. Each instance takes uid, token and session generation from WKConfig when it is
 * created. start first checks that these still match the live session. It then builds a one-off
 * Retrofit client from the shared one and enqueues the request. Success and failure both go
 * through deliver, which passes the captured values, the current values and the reply to
 * AccountStatusGate.decide. logout acts only while the captured session is still current.
 */
package com.chat.base.net;

import com.alibaba.fastjson.JSON;
import com.chat.base.app.BusinessAuthorizationStore;
import com.chat.base.config.AccountStatusGate;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;

public final class AccountStatusCheck {
    public static final class Status {
        public String uid;
        public Integer account_status;
        public Boolean allowed;
    }

    interface Service {
        @Headers("Cache-Control: no-cache, no-store")
        @GET("user/account/status")
        Call<Status> status(@Header("token") String token, @Header("uid") String uid);
    }

    public interface Result {
        void complete(AccountStatusGate.Decision decision);
    }

    public final String uid = WKConfig.getInstance().getUid();
    public final String token = WKConfig.getInstance().getToken();
    /**
     * If the generation changes, isCurrent turns false even when uid and token are the same.
     */
    private final long generation = WKConfig.getInstance().getSessionGeneration();
    private Call<Status> call;

    /**
     * True only when no logout is in progress, the captured uid and token are non-empty, and all
     * three captured values equal WKConfig's current ones.
     */
    public boolean isCurrent() {
        WKConfig current = WKConfig.getInstance();
        return !current.isLoggingOut()
                && uid != null && !uid.isEmpty()
                && token != null && !token.isEmpty()
                && uid.equals(current.getUid())
                && token.equals(current.getToken())
                && generation == current.getSessionGeneration();
    }

    /**
     * Does nothing before start, because call is still null then.
     */
    public void cancel() { if (call != null) call.cancel(); }

    public void start(final Result result) {
        if (!isCurrent()) {
            result.complete(AccountStatusGate.Decision.STALE);
            return;
        }
        // Separate client without cache or interceptors for the status probe
        OkHttpClient.Builder builder = OkHttpUtils.getInstance().getOkHttpClient()
                .newBuilder()
                .cache(null)
                .callTimeout(12, TimeUnit.SECONDS);
        // Removes the application and network interceptors inherited from the shared client, so
        // only the headers declared in Service go out with the probe.
        builder.interceptors().clear();
        builder.networkInterceptors().clear();
        Retrofit retrofit = RetrofitUtils.getInstance().getRetrofit().newBuilder()
                .client(builder.build()).build();
        Service service = retrofit.create(Service.class);
        call = service.status(token, uid);
        call.enqueue(new Callback<Status>() {
            @Override
            public void onResponse(Call<Status> request, Response<Status> response) {
                Status body = response.body();
                String code = "";
                // code stays empty when there is no error body or it is not JSON, because parse
                // failures are swallowed.
                if (response.errorBody() != null) {
                    try {
                        code = JSON.parseObject(response.errorBody().string()).getString("code");
                    } catch (Exception ignored) {}
                }
                // account_status falls back to 1 when the body or the field is missing. allowed
                // counts only when account_status is present, so a body of {allowed:true} gives
                // status 1 and allowed false.
                deliver(result,
                        response.code(), null == body ? null : body.uid,
                        null != body && null != body.account_status ? body.account_status : 1,
                        null != body && null != body.account_status && Boolean.TRUE.equals(body.allowed),
                        code);
            }

            @Override
            public void onFailure(Call<Status> request, Throwable error) {
                // A transport failure is reported as HTTP 0, with no uid, status 1, not allowed
                // and an empty code.
                deliver(result, 0, null, 1, false, "");
            }
        });
    }

    private void deliver(Result result, int http, String responseUid, int status,
                         boolean allowed, String code) {
        WKConfig current = WKConfig.getInstance();
        // Compares the captured session with the one current when the callback runs, so a session
        // that changed during the request can be told apart.
        AccountStatusGate.Decision decision = AccountStatusGate.decide(uid, token, generation,
                current.getUid(), current.getToken(), current.getSessionGeneration(),
                current.isLoggingOut(), http, responseUid, status, allowed, code);
        result.complete(decision);
    }

    public void logout() {
        // Stops a reply meant for an older session from logging out the current one.
        if (!isCurrent()) return;
        BusinessAuthorizationStore.clearForUid(uid);
        EndpointManager.getInstance().invoke("wk_force_logout", token);
    }
}
