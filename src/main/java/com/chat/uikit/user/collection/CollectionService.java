/*
 * Maps the collection calls onto Retrofit endpoints under user/collections. Each existing item is
 * addressed by its unique key in the path. Listing pages with string index and size query values,
 * and add and edit take raw JSON bodies.
 */
package com.chat.uikit.user.collection;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CollectionService {

    @GET("user/collections")
    Observable<CollectionResult> getCollections(@Query("keyword") String keyword, @Query("type") int type,
                                                @Query("page_index") String pageIndex, @Query("page_size") String pageSize);

    @POST("user/collections")
    Observable<CommonResponse> collectionsAdd(@Body JSONObject body);

    @DELETE("user/collections/{unique_key}")
    Observable<CommonResponse> collectionsDel(@Path("unique_key") String uniqueKey);

    /**
     * Conversion is a PUT on the item's note sub-path with no body.
     */
    @PUT("user/collections/{unique_key}/note")
    Observable<CommonResponse> collectionsConvert(@Path("unique_key") String uniqueKey);

    /**
     * Editing is a PUT on the item itself carrying the JSON body built in CollectionModel.
     */
    @PUT("user/collections/{unique_key}")
    Observable<CommonResponse> collectionsEdit(@Path("unique_key") String uniqueKey, @Body JSONObject body);
}
