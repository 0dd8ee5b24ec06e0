/*
 * Two independent requests run through WKBaseModel.request. getUploadUrl asks the server for an
 * address and passes on its "url", or null. ggUpload posts a local file as part "file" to
 * file/upload, with type and path in the query, and reports progress under the local path. Each
 * listener hears exactly one answer per request result: a url or null, or a stored path or
 * onError.
 */
package com.chat.base.net.ud;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.UploadResultEntity;

import android.net.Uri;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Uploads a file in two steps: the server names the upload address for a path and type, then the
 * file goes there as multipart part "file" and the server answers the stored path.
 */
public class WKUploader extends WKBaseModel {
    private static final class Holder {
        private static final WKUploader INSTANCE = new WKUploader();
    }

    private WKUploader() {
    }

    public static WKUploader getInstance() {
        return Holder.INSTANCE;
    }

    public interface IGetUploadUrl {
        /** url is null when the server gave none. */
        void onResult(String url);
    }

    public interface IUploadBack {
        void onSuccess(String url);

        void onError();
    }

    public void getUploadUrl(String path, String type, IGetUploadUrl listener) {
        request(createService(UploadService.class).getUploadUrl(path, type), new IRequestResultListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // A null answer, an answer without "url", and a failed request all reach the
                // listener as null. Callers cannot tell these apart.
                listener.onResult(result == null ? null : result.getString("url"));
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(null);
            }
        });
    }

    public void ggUpload(String localPath, String path, String type, IUploadBack listener) {
        File file = new File(localPath);
        // The local path is the progress tag, so a view showing this upload must register with
        // WKProgressManager under that same path. The part is typed multipart/form-data, not the
        // file's own type.
        RequestBody body = new FileRequestBody(RequestBody.create(file, MediaType.get("multipart/form-data")), file, localPath);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);
        // type goes in as given, while path is escaped with Uri.encode: "a b/c" becomes
        // "a%20b%2Fc". The relative address resolves against the Retrofit base url.
        String url = "file/upload?type=" + type + "&path=" + Uri.encode(path);
        request(createService(UploadService.class).upload(url, part), new IRequestResultListener<UploadResultEntity>() {
            @Override
            public void onSuccess(UploadResultEntity result) {
                // A success without a non-empty path is treated as an error.
                if (result == null || result.path == null || result.path.isEmpty()) listener.onError();
                else listener.onSuccess(result.path);
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onError();
            }
        });
    }
}
