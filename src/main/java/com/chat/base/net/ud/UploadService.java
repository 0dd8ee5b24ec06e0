/*
 * Declares the file endpoints as Retrofit calls that return RxJava Observables. One multipart
 * upload posts a file as a part and answers its stored path. A chunked upload posts each chunk to
 * a given address, then posts a merge address that answers the stored path. A direct upload first
 * fetches a storage credential from prepare, then reports the object to complete for checking.
 */
package com.chat.base.net.ud;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;
import com.chat.base.net.entity.DirectUploadCompleteRequest;
import com.chat.base.net.entity.DirectUploadCompleteResult;
import com.chat.base.net.entity.DirectUploadCredential;
import com.chat.base.net.entity.UploadResultEntity;

import io.reactivex.rxjava3.core.Observable;
import okhttp3.MultipartBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

/** The file API: upload addresses, multipart and chunked uploads, direct-upload credentials. */
public interface UploadService {
    /** Answers {"url": ...}, the address to upload a file of this type and path to. */
    @GET("file/upload")
    Observable<JSONObject> getUploadUrl(@Query("path") String path, @Query("type") String type);

    @Multipart
    @POST
    Observable<UploadResultEntity> upload(@Url String url, @Part MultipartBody.Part file);

    @Multipart
    @POST
    Observable<CommonResponse> uploadChunk(@Url String url, @Part MultipartBody.Part file);

    /**
     * Only a url is given, so this posts no content of its own; everything the merge needs rides
     * in the address.
     */
    @POST
    Observable<UploadResultEntity> mergeChunk(@Url String url);

    @GET("file/upload/direct/prepare")
    Observable<DirectUploadCredential> prepareDirectUpload(@Query("type") String type, @Query("path") String path,
                                                           @Query("contentType") String contentType,
                                                           @Query("size") long size);

    @POST("file/upload/direct/complete")
    Observable<DirectUploadCompleteResult> completeDirectUpload(@Body DirectUploadCompleteRequest request);
}
