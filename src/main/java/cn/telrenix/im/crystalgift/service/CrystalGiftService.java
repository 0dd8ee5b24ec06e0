/*
 * Retrofit API for crystal gifts, the brick account and ledger, crystal exchanges and the payment
 * password. Each call returns an RxJava Observable, and Retrofit performs the HTTP request when it
 * is subscribed. Brick endpoints wrap their payload in BrickApiResponse, the newer crystal-gift
 * calls return the detail directly, and the exchange calls return raw JSON objects. All paths are
 * relative to the base URL.
 */
package cn.telrenix.im.crystalgift.service;

import cn.telrenix.im.crystalgift.entity.BrickAccount;
import cn.telrenix.im.crystalgift.entity.BrickApiResponse;
import cn.telrenix.im.crystalgift.entity.BrickLedgerPage;
import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CrystalGiftService {

    @POST("user/crystal-gifts/send")
    Observable<CrystalGiftDetail> sendCrystalGift(@Body JSONObject body);

    /**
     * The legacy endpoint takes the gift id as a path segment, while crystalGiftDetail sends it as
     * the gift_id query parameter.
     */
    @GET("user/brick/envelopes/{id}")
    Observable<BrickApiResponse<CrystalGiftDetail>> legacyCrystalGiftDetail(@Path("id") String giftId);

    @GET("user/crystal-gifts")
    Observable<CrystalGiftDetail> crystalGiftDetail(@Query("gift_id") String giftId);

    @POST("user/crystal-gifts/open")
    Observable<CrystalGiftDetail> openCrystalGift(@Body JSONObject body);

    @GET("user/brick/account")
    Observable<BrickApiResponse<BrickAccount>> account();

    @GET("user/brick/ledger")
    Observable<BrickApiResponse<BrickLedgerPage>> ledger(@Query("limit") int limit);

    @GET("user/crystal-exchanges/summary")
    Observable<JSONObject> exchangeSummary();

    @GET("user/crystal-exchanges")
    Observable<JSONObject> exchangeHistory(@Query("status") String status, @Query("page_index") int pageIndex);

    @POST("user/crystal-exchanges")
    Observable<JSONObject> submitExchange(@Body JSONObject body);

    @PUT("user/wallet/payPwd")
    Observable<CommonResponse> setPayPassword(@Body JSONObject body);
}
