/*
 * Uploads a local file by first asking the API for temporary OSS credentials, putting the object
 * straight into the bucket, and then confirming it with the API. Any failure on that direct path
 * falls back to uploading through the API server, either in one multipart request or, above 5 MiB,
 * in 2 MiB chunks sent by four worker threads and then merged. Each upload carries a
 * MediaUploadState and a shared AtomicBoolean so that only the first terminal outcome reaches the
 * callback. Every stage is appended to the media trace store. Callback methods are posted to the
 * main thread, except onDiagnostic.
 */
package com.chat.base.net.ud.aliyun;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.chat.base.WKBaseApplication;
import com.chat.base.base.WKBaseModel;
import com.chat.base.config.WKApiConfig;
import com.chat.base.media.MediaTrace;
import com.chat.base.media.MediaTraceStore;
import com.chat.base.media.MediaUploadState;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.DirectUploadCompleteRequest;
import com.chat.base.net.entity.DirectUploadCompleteResult;
import com.chat.base.net.entity.DirectUploadCredential;
import com.chat.base.net.entity.UploadResultEntity;
import com.chat.base.net.ud.FileRequestBody;
import com.chat.base.net.ud.UploadService;
import com.chat.base.utils.WKTimeUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * One shared instance; its only field is the main-thread handler, so concurrent uploads keep all
 * per-upload state in local variables passed between methods.
 */
public class AliyunCloadUploader extends WKBaseModel {
    private static final String TAG = "AliyunCloadUploader";
    /**
     * Chunk size for the chunked server path: a 7 MiB file splits into 4 chunks of 2, 2, 2 and 1
     * MiB.
     */
    private static final long CHUNK_SIZE = 2 * 1024 * 1024;
    /**
     * Only files strictly larger than 5 MiB take the chunked path; a file of exactly 5 MiB goes as
     * a single multipart request.
     */
    private static final long CHUNK_THRESHOLD = 5 * 1024 * 1024;
    /**
     * Lets background threads (OSS SDK callbacks, chunk workers) hand progress and results to the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AliyunCloadUploader() {
    }

    /**
     * Holder class: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class UploadBinder {
        static final AliyunCloadUploader upload = new AliyunCloadUploader();
    }

    public static AliyunCloadUploader getInstance() {
        return UploadBinder.upload;
    }

    /**
     * Generates a fresh random trace id, so each call is traced as a separate upload.
     */
    public void upload(String channelID, byte deviceFlag, String filePath, IUploadBackWithProgress iUploadBack) {
        upload(channelID, deviceFlag, filePath, UUID.randomUUID().toString(), iUploadBack);
    }

    public void upload(String channelID, byte deviceFlag, String filePath, String mediaTraceId, IUploadBackWithProgress iUploadBack) {
        File file = new File(filePath);
        String itemFileName = file.getName();
        // For "photo.jpg" this gives "jpg"; a name with no dot yields lastIndexOf -1, so the whole
        // name becomes the extension.
        String fileType = itemFileName.substring(itemFileName.lastIndexOf(".") + 1);
        // For example, deviceFlag 1 and channel "abc" give "/1/abc/<current millis>.jpg", always
        // uploaded with type "chat".
        String path = "/" + deviceFlag + "/" + channelID + "/" + WKTimeUtils.getInstance().getCurrentMills() + "." + fileType;
        uploadDirectOrServer(path, "chat", filePath, mediaTraceId, iUploadBack);
    }

    /**
     * A path such as "/avatar/u1.png" becomes type "avatar" and path "/u1.png"; a path with no
     * second slash keeps type "chat" and is passed on unchanged.
     */
    public void upload(String path, String filePath, IUploadBackWithProgress iUploadBack) {
        String uploadPath = path;
        String filePathType = "chat";
        // The first path segment, if present, is taken as the upload type
        if (!TextUtils.isEmpty(uploadPath)) {
            String normalizedPath = uploadPath.startsWith("/") ? uploadPath.substring(1) : uploadPath;
            int sep = normalizedPath.indexOf('/');
            if (sep > 0) {
                filePathType = normalizedPath.substring(0, sep);
                uploadPath = normalizedPath.substring(sep);
            }
        }
        uploadDirectOrServer(uploadPath, filePathType, filePath, UUID.randomUUID().toString(), iUploadBack);
    }

    /**
     * Validates the local file and API base URL, then requests direct-upload credentials; every
     * later failure on the direct path ends in fallbackToServer, while failures here end the
     * upload at once.
     */
    private void uploadDirectOrServer(String path, String filePathType, String filePath, String mediaTraceId, IUploadBackWithProgress iUploadBack) {
        MediaUploadState state = new MediaUploadState(mediaTraceId);
        // Shared by every callback of this upload; succeed and fail flip it once, so later
        // outcomes and progress are dropped.
        AtomicBoolean terminal = new AtomicBoolean(false);
        if (TextUtils.isEmpty(filePath)) {
            fail(state, terminal, iUploadBack, "EMPTY_LOCAL_PATH", -1L);
            return;
        }
        File file = new File(filePath);
        // A missing file reports length 0 here, because File.length returns 0 for files that do
        // not exist.
        if (!file.exists() || !file.isFile() || !file.canRead() || file.length() <= 0) {
            fail(state, terminal, iUploadBack, "UNREADABLE_LOCAL_FILE", file.length());
            return;
        }
        if (TextUtils.isEmpty(WKApiConfig.baseUrl)) {
            fail(state, terminal, iUploadBack, "EMPTY_API_BASE_URL", file.length());
            return;
        }
        // The type is guessed from the file extension only; unknown extensions become
        // application/octet-stream. The result is sent to prepare and set as the OSS object
        // metadata.
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        if (TextUtils.isEmpty(contentType)) {
            contentType = "application/octet-stream";
        }
        final String finalContentType = contentType;
        state.transition(MediaUploadState.Stage.PREPARE_STARTED);
        record(state, MediaTrace.Stage.PREPARE_STARTED, "", file.length());
        // The server receives the type, the target path, the content type and the byte size, and
        // answers with STS credentials plus the bucket and object key to write.
        request(createService(UploadService.class).prepareDirectUpload(filePathType, path, finalContentType, file.length()), new IRequestResultListener<DirectUploadCredential>() {
            @Override
            public void onSuccess(DirectUploadCredential result) {
                // All six credential fields must be non-empty, otherwise OSS is never contacted.
                if (!isValidCredential(result)) {
                    fallbackToServer(state, terminal, path, filePathType, filePath, iUploadBack, "INCOMPLETE_CREDENTIAL");
                    return;
                }
                putObjectDirect(result, file, finalContentType, state, terminal, path, filePathType, filePath, iUploadBack);
            }

            @Override
            public void onFail(int code, String msg) {
                fallbackToServer(state, terminal, path, filePathType, filePath, iUploadBack, "PREPARE_HTTP_" + code);
            }
        });
    }

    /**
     * Builds a new OSSClient per upload from the short-lived STS credentials and starts an
     * asynchronous PUT of the whole file; any exception while setting this up falls back to the
     * server path.
     */
    private void putObjectDirect(DirectUploadCredential credential, File file, String contentType,
                                 MediaUploadState state, AtomicBoolean terminal, String originalPath,
                                 String filePathType, String filePath, IUploadBackWithProgress iUploadBack) {
        try {
            OSSStsTokenCredentialProvider provider = new OSSStsTokenCredentialProvider(
                    credential.accessKeyId, credential.accessKeySecret, credential.securityToken);
            OSS client = new OSSClient(WKBaseApplication.getInstance().getContext(), normalizeEndpoint(credential.endpoint), provider);
            PutObjectRequest putRequest = new PutObjectRequest(credential.bucketName, normalizeObjectKey(credential.objectKey), file.getAbsolutePath());
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType(contentType);
            putRequest.setMetadata(metadata);
            // Progress is a percentage: 512 of 2048 bytes gives 25. Updates stop once the upload
            // has reached a terminal outcome.
            putRequest.setProgressCallback((request, currentSize, totalSize) -> {
                if (iUploadBack == null || totalSize <= 0 || terminal.get()) {
                    return;
                }
                int progress = (int) Math.min(100, currentSize * 100 / totalSize);
                mainHandler.post(() -> iUploadBack.onProgressUpdate(progress));
            });
            state.transition(MediaUploadState.Stage.DIRECT_UPLOADING);
            record(state, MediaTrace.Stage.DIRECT_UPLOADING, "", file.length());
            Log.i(TAG, "direct upload start trace=" + shortTrace(state.traceId()) + " bytes=" + file.length());
            // Completion arrives on an SDK thread; success does not finish the upload by itself
            // but goes on to server confirmation.
            client.asyncPutObject(putRequest, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    state.transition(MediaUploadState.Stage.DIRECT_UPLOADED);
                    record(state, MediaTrace.Stage.DIRECT_UPLOADED, "", file.length());
                    confirmDirectUpload(credential, file, state, terminal, originalPath, filePathType, filePath, iUploadBack);
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    fallbackToServer(state, terminal, originalPath, filePathType, filePath, iUploadBack,
                            serviceException != null ? "OSS_SERVICE_FAILURE" : "OSS_CLIENT_FAILURE");
                }
            });
        } catch (Exception e) {
            // Covers setup errors such as a malformed endpoint before any bytes are sent.
            fallbackToServer(state, terminal, originalPath, filePathType, filePath, iUploadBack, "DIRECT_SETUP_FAILED");
        }
    }

    /**
     * Asks the API to verify the uploaded object by key, size and trace id; only a verified
     * response with a non-empty path completes the upload.
     */
    private void confirmDirectUpload(DirectUploadCredential credential, File file, MediaUploadState state,
                                     AtomicBoolean terminal, String originalPath, String filePathType,
                                     String filePath, IUploadBackWithProgress iUploadBack) {
        // The key is normalized exactly as for the PUT, so the server checks the same object that
        // was written.
        DirectUploadCompleteRequest verifyRequest = new DirectUploadCompleteRequest(
                normalizeObjectKey(credential.objectKey), file.length(), state.traceId());
        request(createService(UploadService.class).completeDirectUpload(verifyRequest), new IRequestResultListener<DirectUploadCompleteResult>() {
            @Override
            public void onSuccess(DirectUploadCompleteResult result) {
                // A missing, unverified or path-less answer is treated like an HTTP failure and
                // triggers the server fallback.
                if (result == null || !result.verified || TextUtils.isEmpty(result.path)) {
                    fallbackToServer(state, terminal, originalPath, filePathType, filePath, iUploadBack, "VERIFY_INVALID_RESPONSE");
                    return;
                }
                state.transition(MediaUploadState.Stage.COMPLETED_VERIFIED);
                record(state, MediaTrace.Stage.COMPLETED_VERIFIED, "DIRECT", file.length());
                succeed(state, terminal, iUploadBack, result.path);
            }

            @Override
            public void onFail(int code, String msg) {
                fallbackToServer(state, terminal, originalPath, filePathType, filePath, iUploadBack, "VERIFY_HTTP_" + code);
            }
        });
    }

    /**
     * Single entry point for every direct-path failure; it records the reason and restarts the
     * upload through the API server with the original path and type.
     */
    private void fallbackToServer(MediaUploadState state, AtomicBoolean terminal, String path,
                                  String filePathType, String filePath, IUploadBackWithProgress iUploadBack,
                                  String reason) {
        // Proceeds only when state.beginFallback accepts the reason; when it returns false this
        // call does nothing.
        if (!state.beginFallback(reason)) {
            return;
        }
        record(state, MediaTrace.Stage.FALLBACK_STARTED, reason, new File(filePath).length());
        Log.w(TAG, "server fallback trace=" + shortTrace(state.traceId()) + " reason=" + reason);
        uploadToServer(path, filePathType, filePath, state, terminal, iUploadBack);
    }

    private boolean isValidCredential(DirectUploadCredential credential) {
        return credential != null
                && !TextUtils.isEmpty(credential.endpoint)
                && !TextUtils.isEmpty(credential.bucketName)
                && !TextUtils.isEmpty(credential.objectKey)
                && !TextUtils.isEmpty(credential.accessKeyId)
                && !TextUtils.isEmpty(credential.accessKeySecret)
                && !TextUtils.isEmpty(credential.securityToken);
    }

    /**
     * Assumes a non-null endpoint, which isValidCredential has already checked.
     */
    private String normalizeEndpoint(String endpoint) {
        return endpoint.startsWith("http://") || endpoint.startsWith("https://") ? endpoint : "https://" + endpoint;
    }

    /**
     * Trims whitespace and strips every leading slash: " //a/b " becomes "a/b", and null becomes
     * "".
     */
    private String normalizeObjectKey(String objectKey) {
        String key = objectKey == null ? "" : objectKey.trim();
        while (key.startsWith("/")) {
            key = key.substring(1);
        }
        return key;
    }

    /**
     * Reached only from fallbackToServer, so it checks the file and base URL again before choosing
     * a single request or chunked upload.
     */
    private void uploadToServer(String path, String filePathType, String filePath,
                                MediaUploadState state, AtomicBoolean terminal,
                                IUploadBackWithProgress iUploadBack) {
        if (TextUtils.isEmpty(filePath)) {
            fail(state, terminal, iUploadBack, "FALLBACK_EMPTY_LOCAL_PATH", -1L);
            return;
        }
        File file = new File(filePath);
        if (!file.exists() || !file.isFile() || file.length() <= 0) {
            fail(state, terminal, iUploadBack, "FALLBACK_INVALID_FILE", file.length());
            return;
        }
        if (TextUtils.isEmpty(WKApiConfig.baseUrl)) {
            fail(state, terminal, iUploadBack, "FALLBACK_EMPTY_BASE_URL", file.length());
            return;
        }
        // Uri.encode escapes the slashes in the path, so "/u1.png" becomes "%2Fu1.png" in the
        // query string.
        String splitPath = "file/upload?type=" + filePathType + "&path=" + Uri.encode(path);
        String uploadUrl = WKApiConfig.baseUrl + splitPath;
        Log.i(TAG, "server upload start trace=" + shortTrace(state.traceId()) + " bytes=" + file.length());
        // Larger files are split into chunks, so no single request carries the whole file.
        if (file.length() > CHUNK_THRESHOLD) {
            chunkUploadToServer(uploadUrl, file, state, terminal, iUploadBack);
            return;
        }
        MediaType parse = MediaType.Companion.parse("multipart/form-data");
        RequestBody create = RequestBody.Companion.create(file, parse);
        FileRequestBody fileRequestBody = new FileRequestBody(create, file, filePath);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), fileRequestBody);
        request(createService(UploadService.class).upload(uploadUrl, body), new IRequestResultListener<UploadResultEntity>() {
            @Override
            public void onSuccess(UploadResultEntity result) {
                if (result == null || TextUtils.isEmpty(result.path)) {
                    fail(state, terminal, iUploadBack, "FALLBACK_EMPTY_RESPONSE", file.length());
                    return;
                }
                state.transition(MediaUploadState.Stage.COMPLETED_VERIFIED);
                record(state, MediaTrace.Stage.COMPLETED_VERIFIED, "SERVER_FALLBACK", file.length());
                succeed(state, terminal, iUploadBack, result.path);
            }

            @Override
            public void onFail(int code, String msg) {
                fail(state, terminal, iUploadBack, "FALLBACK_HTTP_" + code, file.length());
            }
        });
    }

    /**
     * Runs on a new coordinator thread: four workers upload chunks in parallel with up to three
     * attempts each, then the coordinator waits for them and asks the server to merge the chunks
     * by upload id and total count.
     */
    private void chunkUploadToServer(String uploadUrl, File file, MediaUploadState state,
                                     AtomicBoolean terminal, IUploadBackWithProgress iUploadBack) {
        new Thread(() -> {
            try {
                long totalBytes = file.length();
                // Ceiling division: 7 MiB with 2 MiB chunks gives (7 + 2 − 1) / 2 = 4 chunks.
                int totalChunks = (int) ((totalBytes + CHUNK_SIZE - 1) / CHUNK_SIZE);
                // A 32-character hex id that groups all chunks of this upload and the final merge.
                String uploadId = UUID.randomUUID().toString().replaceAll("-", "");
                // The replacement only matches when baseUrl ends with a slash, so that
                // "/file/upload?" appears in uploadUrl.
                String chunkUrl = uploadUrl.replace("/file/upload?", "/file/upload/chunk?");
                String mergeUrl = uploadUrl.replace("/file/upload?", "/file/upload/merge?")
                        + "&upload_id=" + uploadId + "&total=" + totalChunks;
                UploadService service = createService(UploadService.class);
                // Set by any worker that cannot read or send a chunk; the other workers see it
                // before their next chunk and stop.
                AtomicBoolean laneFailed = new AtomicBoolean(false);
                AtomicInteger uploadedChunks = new AtomicInteger(0);
                // Four workers; each one handles every fourth chunk starting at its own index
                Thread[] workers = new Thread[4];
                for (int i = 0; i < 4; i++) {
                    final int laneIndex = i;
                    workers[i] = new Thread(() -> {
                        // Lane 1 of a 10-chunk file sends chunks 1, 5 and 9, so the lanes never
                        // overlap and together cover every index.
                        for (int chunkIndex = laneIndex; chunkIndex < totalChunks; chunkIndex += 4) {
                            if (laneFailed.get()) {
                                return;
                            }
                            String url = chunkUrl + "&upload_id=" + uploadId
                                    + "&index=" + chunkIndex + "&total=" + totalChunks;
                            // The last chunk may be short: for a 7 MiB file, chunk 3 is min(2, 7 −
                            // 6) = 1 MiB.
                            int size = (int) Math.min(CHUNK_SIZE, totalBytes - chunkIndex * CHUNK_SIZE);
                            byte[] chunkData = new byte[size];
                            // Each chunk opens its own RandomAccessFile, so workers never share a
                            // file pointer.
                            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                                raf.seek(chunkIndex * CHUNK_SIZE);
                                raf.readFully(chunkData);
                            } catch (Exception e) {
                                Log.e(TAG, "chunk read failed trace=" + shortTrace(state.traceId()) + " index=" + chunkIndex);
                                laneFailed.set(true);
                                return;
                            }
                            boolean ok = false;
                            // Up to three attempts reuse the same chunk bytes, which are read only
                            // once; a failed attempt is only logged.
                            for (int retry = 0; retry < 3 && !ok; retry++) {
                                try {
                                    RequestBody body = RequestBody.Companion.create(chunkData, MediaType.Companion.parse("application/octet-stream"));
                                    MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);
                                    // Blocks this worker until the chunk request finishes, which
                                    // keeps the retry loop and the counter sequential per lane.
                                    service.uploadChunk(url, part).blockingFirst();
                                    ok = true;
                                } catch (Exception e) {
                                    Log.e(TAG, "chunk upload retry trace=" + shortTrace(state.traceId()) + " index=" + chunkIndex + " retry=" + retry);
                                }
                            }
                            if (!ok) {
                                laneFailed.set(true);
                                return;
                            }
                            // Progress counts finished chunks, not bytes: with 2 of 4 chunks of a
                            // 7 MiB file done, it reports min(7, 4) × 100 / 7 = 57.
                            int done = uploadedChunks.incrementAndGet();
                            if (iUploadBack != null) {
                                mainHandler.post(() -> iUploadBack.onProgressUpdate(
                                        Math.min(100, (int) (Math.min(totalBytes, done * CHUNK_SIZE) * 100 / totalBytes))));
                            }
                        }
                    }, "wk-chunk-upload-" + i);
                    workers[i].start();
                }
                // Merging must wait until every worker has ended, whether it finished its chunks
                // or stopped on failure.
                for (Thread worker : workers) {
                    worker.join();
                }
                // A single failed lane fails the whole upload; chunked uploads are not retried and
                // do not fall back any further.
                if (laneFailed.get()) {
                    fail(state, terminal, iUploadBack, "CHUNK_UPLOAD_FAILED", file.length());
                    return;
                }
                // Runs on the coordinator thread and blocks until the server returns the merged
                // file path.
                UploadResultEntity result = service.mergeChunk(mergeUrl).blockingFirst();
                if (result == null || TextUtils.isEmpty(result.path)) {
                    fail(state, terminal, iUploadBack, "CHUNK_MERGE_EMPTY_RESPONSE", file.length());
                    return;
                }
                state.transition(MediaUploadState.Stage.COMPLETED_VERIFIED);
                record(state, MediaTrace.Stage.COMPLETED_VERIFIED, "SERVER_CHUNK", file.length());
                succeed(state, terminal, iUploadBack, result.path);
            } catch (Exception e) {
                // Covers interruption during join, merge request errors and any other exception on
                // the coordinator thread.
                fail(state, terminal, iUploadBack, "CHUNK_UPLOAD_ERROR", file.length());
            }
        }).start();
    }

    /**
     * Delivers the final path once: it requires state.canSendMessage to return true and wins the
     * terminal flag, and onSuccess is posted to the main thread.
     */
    private void succeed(MediaUploadState state, AtomicBoolean terminal,
                         IUploadBackWithProgress iUploadBack, String path) {
        // The canSendMessage check comes before compareAndSet, so a refused success leaves the
        // flag unset and a later fail can still report.
        if (!state.canSendMessage() || !terminal.compareAndSet(false, true) || iUploadBack == null) {
            return;
        }
        mainHandler.post(() -> iUploadBack.onSuccess(path));
    }

    /**
     * Reports failure once per upload: the first caller to flip the terminal flag records the
     * reason and notifies the callback; later calls return immediately.
     */
    private void fail(MediaUploadState state, AtomicBoolean terminal,
                      IUploadBackWithProgress iUploadBack, String reason, long localBytes) {
        if (!terminal.compareAndSet(false, true)) {
            return;
        }
        try {
            // The FAILED transition may be rejected from the current stage; the exception is
            // swallowed so recording and callbacks still happen.
            state.transition(MediaUploadState.Stage.FAILED);
        } catch (IllegalStateException ignored) {
        }
        record(state, MediaTrace.Stage.FAILED, reason, localBytes);
        Log.e(TAG, "media upload failed trace=" + shortTrace(state.traceId()) + " reason=" + reason);
        if (iUploadBack != null) {
            // Called directly on the current thread, which may be an SDK, network or worker
            // thread, unlike onError.
            iUploadBack.onDiagnostic(state.traceId(), "failed", reason);
        }
        notifyUploadError(iUploadBack);
    }

    /**
     * Appends one stage event with reason and local byte count to the persistent trace for this
     * trace id; appendQuietly is used for every stage.
     */
    private void record(MediaUploadState state, MediaTrace.Stage stage, String reason, long localBytes) {
        MediaTrace trace = MediaTrace.resume(state.traceId());
        MediaTraceStore.get(WKBaseApplication.getInstance().getContext())
                .appendQuietly(trace.event(stage, reason, "", "", localBytes));
    }

    /**
     * Logs only the first eight characters of the trace id, or "unknown" when it is empty.
     */
    private String shortTrace(String traceId) {
        if (TextUtils.isEmpty(traceId)) {
            return "unknown";
        }
        return traceId.substring(0, Math.min(8, traceId.length()));
    }

    private void notifyUploadError(IUploadBackWithProgress iUploadBack) {
        if (iUploadBack == null) {
            return;
        }
        Runnable notify = iUploadBack::onError;
        // Runs onError immediately when already on the main thread; otherwise it is posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notify.run();
        } else {
            mainHandler.post(notify);
        }
    }

    /**
     * Upload callbacks: progress is a percentage from 0 to 100, and onSuccess receives the
     * server-side path returned by the API.
     */
    public interface IUploadBackWithProgress {
        void onProgressUpdate(int Value);

        /**
         * Optional hook; by default it ignores diagnostics.
         */
        default void onDiagnostic(String traceId, String stage, String message) {
        }

        void onError();

        void onSuccess(String url);
    }
}
