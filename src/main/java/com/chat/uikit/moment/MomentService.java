/*
 * Declares the moment endpoints as Retrofit calls that return RxJava Observables: paging the feed,
 * creating, reading and deleting a moment, liking, commenting, and hiding a user's moments. Calls
 * that create something return the new id, and the others return the common response.
 */
package com.chat.uikit.moment;

import com.chat.base.net.entity.CommonResponse;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The moment API. */
public interface MomentService {
    /**
     * The first page is asked for with a before_id; each later page passes the next_before_id of
     * the page before it.
     */
    @GET("social/moments")
    Observable<MomentListResponse> list(@Query("before_id") long beforeId, @Query("page_size") int pageSize);

    @POST("social/moments")
    Observable<MomentIdResponse> create(@Body MomentCreateRequest request);

    @GET("social/moments/{id}")
    Observable<MomentItem> detail(@Path("id") long id);

    @DELETE("social/moments/{id}")
    Observable<CommonResponse> delete(@Path("id") long id);

    /**
     * Like and unlike share one path, PUT setting the like and DELETE removing it; hideUser and
     * unhideUser pair the same way.
     */
    @PUT("social/moments/{id}/like")
    Observable<CommonResponse> like(@Path("id") long id);

    @DELETE("social/moments/{id}/like")
    Observable<CommonResponse> unlike(@Path("id") long id);

    @POST("social/moments/{id}/comments")
    Observable<MomentIdResponse> comment(@Path("id") long id, @Body MomentCommentRequest request);

    @PUT("social/moments/hidden/{uid}")
    Observable<CommonResponse> hideUser(@Path("uid") String uid);

    @DELETE("social/moments/hidden/{uid}")
    Observable<CommonResponse> unhideUser(@Path("uid") String uid);
}
