/*
 * Logs each HTTP exchange through OkHttp: request line, headers and non-multipart body, then
 * status, duration, content type and text response body. Request data is captured before the call
 * proceeds; the response body is read afterwards and the response is rebuilt so later consumers
 * can still read it. Every text or non-text body is also passed to Verification105Diagnostics,
 * while the log text is emitted only when WKBinder.debugHttp is set.
 */
package com.chat.base.net;

import android.text.TextUtils;

import com.chat.base.config.WKBinder;
import com.chat.base.utils.Verification105Diagnostics;
import com.chat.base.utils.WKLogUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().encodedPath();
        // Log uploads pass straight through, unlogged.
        if (url.endsWith("/common/log/upload")) {
            return chain.proceed(request);
        }
        String method = request.method();
        Headers requestHeaders = request.headers();
        String requestBody = "";
        RequestBody rawRequestBody = request.body();
        if (rawRequestBody != null) {
            boolean isMultipart = isMultipartRequest(rawRequestBody);
            if (!isMultipart) {
                requestBody = getRequestBodyString(rawRequestBody);
            }
        }
        // Duration covers only chain.proceed, not the body reads done before or after it.
        long startTime = System.nanoTime();
        Response response = null;
        boolean hasException = false;
        String exceptionMsg = null;

        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            hasException = true;
            exceptionMsg = e.toString();
            throw e;
        }

        long endTime = System.nanoTime();
        // Nanoseconds to milliseconds, e.g. 1,250,000,000 ns gives 1250 ms.
        long duration = (endTime - startTime) / 1_000_000;

        StringBuilder logMessage = new StringBuilder();
        logMessage.append("\n================ HTTP  开始 ================\n");

        logMessage.append("[Request]").append("\n");
        logMessage.append("URL: ").append(request.url()).append("\n");
        logMessage.append("Method: ").append(method).append("\n");
        logMessage.append("Headers:\n").append(requestHeaders).append("\n");

        if (!TextUtils.isEmpty(requestBody)) {
            logMessage.append("Request Body:\n").append(formatJson(requestBody)).append("\n");
        }

        logMessage.append("[Response]").append("\n");
        if (hasException) {
            logMessage.append("请求异常: ").append(exceptionMsg).append("\n");
        } else {
            logMessage.append("Status: ").append(response.code()).append(" ").append(response.message());
            logMessage.append(String.format(Locale.getDefault(), "  Duration: %d ms", duration)).append("\n");
        }

        // Content-Type
        String contentType = null;
        if (response != null) {
            contentType = response.header("Content-Type");
        }
        if (!TextUtils.isEmpty(contentType)) {
            logMessage.append("Content-Type: ").append(contentType).append("\n");
        }

        String responseBody = "";
        // Only text bodies are read: a file or image download passes through with its bytes
        // untouched and unlogged.
        boolean textBody = response != null && isTextBody(response.body().contentType());
        if (textBody) {
            // string() consumes the body, which is why the response is rebuilt below.
            responseBody = response.body().string();
        }
        // Diagnostics run whatever the debug flag, receiving "" for non-text bodies.
        Verification105Diagnostics.response(responseBody, response.code());

        // Body
        if (!TextUtils.isEmpty(responseBody)) {
            logMessage.append("Response Body:\n");
            if (response.isSuccessful()) {
                logMessage.append(formatJson(responseBody)).append("\n");
            } else {
                logMessage.append("请求失败: ").append(responseBody).append("\n");
            }
        }

        logMessage.append("================ HTTP  结束 =================\n");

        // The message is always built but only written when debugHttp is on.
        if (WKBinder.debugHttp)
           WKLogUtils.d("wkHttpLog", logMessage.toString());

        if (!textBody) {
            return response;
        }
        // 重建响应，因为原响应的 body 已经被读取消耗
        MediaType mediaType = response.body().contentType();
        // Same media type is kept so downstream content-type handling is unchanged.
        return response.newBuilder()
                .body(okhttp3.ResponseBody.create(responseBody, mediaType))
                .build();
    }

    private boolean isTextBody(MediaType mediaType) {
        if (mediaType == null) return false;
        String subtype = mediaType.subtype();
        // Example: application/problem+json matches through its subtype. A body with no content
        // type is treated as non-text and passed on unread.
        return "text".equals(mediaType.type()) || subtype.contains("json") || subtype.contains("xml")
                || subtype.contains("x-www-form-urlencoded");
    }

    /**
     * 判断请求体是否为文件上传（multipart）
     */
    private boolean isMultipartRequest(RequestBody requestBody) {
        MediaType mediaType = requestBody.contentType();
        return mediaType != null && mediaType.toString().contains("multipart");
    }

    /**
     * 读取请求体，跳过一次性和 multipart 请求体
     */
    private String getRequestBodyString(RequestBody requestBody) {
        // A one-shot body can be written only once, so copying it here would break the real send.
        if (requestBody == null || requestBody.isOneShot() || isMultipartRequest(requestBody)) {
            return "";
        }
        Buffer buffer = new Buffer();
        try {
            requestBody.writeTo(buffer);
            MediaType mediaType = requestBody.contentType();
            // Uses the charset from the content type when it has one, otherwise the platform
            // default.
            Charset charset = (mediaType != null) ?
                    mediaType.charset(Charset.defaultCharset()) : Charset.defaultCharset();
            return buffer.readString(charset);
        } catch (Exception e) {
            WKLogUtils.e("读取请求体失败: " + e.getMessage());
            return "";
        } finally {
            Util.closeQuietly(buffer);
        }
    }

    /**
     * 尝试格式化 JSON 字符串
     */
    private String formatJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return "";
        }
        String trimmed = json.trim();
        try {
            // Only input wrapped in matching braces or brackets is parsed and re-indented by 2;
            // anything else is returned as is.
            if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
                JSONObject jsonObject = new JSONObject(json);
                return jsonObject.toString(2);
            } else if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                JSONArray jsonArray = new JSONArray(json);
                return jsonArray.toString(2);
            }
        } catch (JSONException e) {
            // Parse errors fall back to the raw text behind a prefix rather than throwing.
            return "JSON格式化失败: " + json;
        }
        return json;
    }
}
