package com.chat.base.net;

import androidx.annotation.NonNull;

import com.chat.base.config.WKApiConfig;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asks the API where a media file plays from ("media/cdn/resolve"): its copy on the media CDN when the
 * answer names an allowed CDN host (MediaCdnPolicy), else the original address. Every failure answers
 * the original address; the callback runs once, on OkHttp's thread.
 */
public final class MediaCdnPlaybackResolver {
    public static final class Result {
        public final String url;
        public final boolean cdn;

        Result(String url, boolean cdn) {
            this.url = url;
            this.cdn = cdn;
        }
    }

    public interface IResult {
        void onResult(Result result);
    }

    private MediaCdnPlaybackResolver() {
    }

    public static Call resolve(String url, IResult callback) {
        Request request = new Request.Builder().url(HttpUrl.get(WKApiConfig.baseUrl + "media/cdn/resolve")
                .newBuilder().addQueryParameter("url", url).build()).get().build();
        Call call = OkHttpUtils.getInstance().getOkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call c, @NonNull IOException e) {
                callback.onResult(new Result(url, false));
            }

            @Override
            public void onResponse(@NonNull Call c, @NonNull Response response) {
                Result result = new Result(url, false);
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        JSONObject json = new JSONObject(body.string());
                        String resolved = json.optString("url");
                        if (json.optBoolean("cdn") && MediaCdnPolicy.allowedCdn(HttpUrl.parse(resolved))) {
                            result = new Result(resolved, true);
                        }
                    }
                } catch (Exception ignored) {
                    // An unreadable answer plays the original address.
                }
                callback.onResult(result);
            }
        });
        return call;
    }
}
