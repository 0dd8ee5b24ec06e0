/*
 * Retrofit declarations of the sticker endpoints, each returning an RxJava Observable of the
 * decoded response. Category add and remove put the category into the url path, while the
 * custom-sticker writes send JSON bodies.
 */
package com.chat.uikit.chat.sticker.service;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;
import com.chat.uikit.chat.sticker.entity.Sticker;
import com.chat.uikit.chat.sticker.entity.StickerDetail;
import com.chat.uikit.chat.sticker.entity.StoreEntity;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The sticker store, the user's categories and the user's custom stickers. */
public interface StickerService {
    @GET("sticker/store")
    Observable<List<StoreEntity>> getStore();

    @GET("sticker/user/category")
    Observable<List<StoreEntity>> getUserCategories();

    /**
     * Takes the category as a query parameter and returns a single StickerDetail.
     */
    @GET("sticker/user/sticker")
    Observable<StickerDetail> getStickerDetail(@Query("category") String category);

    @POST("sticker/user/category/{category}")
    Observable<CommonResponse> addCategory(@Path("category") String category);

    @DELETE("sticker/user/category/{category}")
    Observable<CommonResponse> removeCategory(@Path("category") String category);

    @GET("sticker/user/custom")
    Observable<List<Sticker>> getCustomStickers();

    @POST("sticker/user/custom")
    Observable<CommonResponse> addCustomSticker(@Body JSONObject body);

    @HTTP(method = "DELETE", path = "sticker/user/custom", hasBody = true)
    Observable<CommonResponse> removeCustomStickers(@Body JSONObject body);

    /**
     * Sends the same paths body as removeCustomStickers, but with PUT.
     */
    @PUT("sticker/user/custom/front")
    Observable<CommonResponse> moveCustomStickersToFront(@Body JSONObject body);
}
