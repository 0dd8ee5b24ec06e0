/*
 * Holds the app-wide requests on one singleton, using two styles. The launch config and the app
 * config go through WKBaseModel.request as Observables, so they answer on the main thread with one
 * outcome. The dream H5 manifest and the customer diagnostics use Retrofit Calls enqueued
 * directly, and their callbacks arrive on Retrofit's callback executor. The verification-105
 * upload runs synchronously and hands the raw Response back to its caller.
 */
package com.chat.base.common;

import androidx.annotation.Nullable;

import com.chat.base.base.WKBaseModel;
import com.chat.base.config.WKConfig;
import com.chat.base.customer.CustomerLogDelivery;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.entity.DreamH5Nodes;
import com.chat.base.entity.LaunchConfig;
import com.chat.base.entity.WKAPPConfig;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;

import java.io.IOException;
import java.util.function.Consumer;

import io.reactivex.rxjava3.core.Observable;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

/** The app-wide requests: launch image, app config, dream H5 nodes and diagnostics uploads. */
public class WKCommonModel extends WKBaseModel {

    /**
     * The uid and token of both uploads are sent as HTTP headers, not as part of the body.
     */
    interface CommonService {
        @GET("common/launch-config")
        Observable<LaunchConfig> launchConfig();

        @GET("common/appconfig")
        Observable<WKAPPConfig> appConfig();

        /**
         * Kept as a raw body so that DreamH5ManifestParser reads the text itself.
         */
        @GET("common/dream-h5-nodes")
        Call<ResponseBody> dreamH5Nodes();

        @POST("common/customer-diagnostics")
        Call<CommonResponse> customerDiagnostics(@Header("uid") String uid, @Header("token") String token,
                                                 @Body RequestBody content);

        /**
         * Returns a Call so that the caller can run it synchronously with execute.
         */
        @POST("common/log/upload")
        Call<CommonResponse> verification105Log(@Header("uid") String uid, @Header("token") String token,
                                                @Body RequestBody payload);
    }

    public interface ILaunchConfig {
        void onResult(@Nullable LaunchConfig config);
    }

    public interface IAppConfig {
        void onResult(int code, String msg, @Nullable WKAPPConfig config);
    }

    public interface IDreamH5Nodes {
        void onResult(@Nullable DreamH5Nodes nodes);
    }

    /**
     * The instance is created when getInstance first touches Holder, and class initialization
     * makes that creation thread-safe.
     */
    private static final class Holder {
        private static final WKCommonModel INSTANCE = new WKCommonModel();
    }

    private WKCommonModel() {
    }

    public static WKCommonModel getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * A service is created from the shared Retrofit on each request, not kept in a field.
     */
    private CommonService service() {
        return createService(CommonService.class);
    }

    /** Answers null when there is no launch image or the request failed. */
    public void getLaunchConfig(ILaunchConfig callback) {
        request(service().launchConfig(), new IRequestResultListener<LaunchConfig>() {
            @Override
            public void onSuccess(LaunchConfig result) {
                callback.onResult(result);
            }

            @Override
            public void onFail(int code, String msg) {
                // A failure's code and message are dropped, and the callback only sees null.
                callback.onResult(null);
            }
        });
    }

    /** Fetches the app config and keeps it in WKConfig, then tells "app_config_loaded"; the listener may be null. */
    public void getAppConfig(@Nullable IAppConfig listener) {
        request(service().appConfig(), new IRequestResultListener<WKAPPConfig>() {
            @Override
            public void onSuccess(WKAPPConfig result) {
                // The config is saved before the broadcast, so "app_config_loaded" handlers that
                // read WKConfig see it. A null result is not saved, but it is still broadcast and
                // reported with 200.
                if (result != null) WKConfig.getInstance().saveAppConfig(result);
                EndpointManager.getInstance().invoke("app_config_loaded", result);
                if (listener != null) listener.onResult(200, "", result);
            }

            @Override
            public void onFail(int code, String msg) {
                // A failure leaves the saved config unchanged and broadcasts nothing.
                if (listener != null) listener.onResult(code, msg, null);
            }
        });
    }

    /**
     * Fetches and checks the dream H5 manifest; the callback gets null when it cannot be had or
     * read. Returns the action that cancels the request.
     */
    public Runnable getDreamH5Nodes(IDreamH5Nodes callback) {
        Call<ResponseBody> call = service().dreamH5Nodes();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> c, Response<ResponseBody> response) {
                DreamH5Nodes nodes = null;
                // A non-2xx status or an absent body gives null without parsing. An IOException
                // while reading the body also leaves nodes null.
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // string() reads the whole body into memory and closes it.
                        nodes = DreamH5ManifestParser.parse(response.body().string());
                    } catch (IOException ignored) {
                    }
                }
                callback.onResult(nodes);
            }

            @Override
            public void onFailure(Call<ResponseBody> c, Throwable t) {
                // Cancelling through the returned Runnable ends in onFailure with isCanceled true,
                // so a cancelled request never reaches the callback.
                if (!c.isCanceled()) callback.onResult(null);
            }
        });
        return call::cancel;
    }

    /** Uploads a batch of JSONL lines for owner; accepted only when the server stored them. */
    public void uploadCustomerDiagnostics(String owner, String token, String content, Consumer<Boolean> accepted) {
        // The lines are sent as they are, as UTF-8 plain text.
        RequestBody body = RequestBody.create(content, MediaType.get("text/plain; charset=utf-8"));
        service().customerDiagnostics(owner, token, body).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> c, Response<CommonResponse> response) {
                // CustomerLogDelivery.acceptedResponse gets the whole Response and decides the
                // answer.
                accepted.accept(CustomerLogDelivery.acceptedResponse(response));
            }

            @Override
            public void onFailure(Call<CommonResponse> c, Throwable t) {
                // Any transport failure is reported as not accepted.
                accepted.accept(false);
            }
        });
    }

    /** Uploads one verification-105 event synchronously; call it off the main thread. */
    public Response<CommonResponse> uploadVerification105Log(String uid, String token, String payload) throws IOException {
        RequestBody body = RequestBody.create(payload, MediaType.get("application/json; charset=utf-8"));
        // execute blocks the calling thread. A network failure is thrown as IOException, while an
        // HTTP error status comes back as a Response.
        return service().verification105Log(uid, token, body).execute();
    }
}
