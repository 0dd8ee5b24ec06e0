package com.chat.uikit.find.service;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;
import com.chat.uikit.enity.FindItemEntity;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/** The discover API: the user's entries, {name, url, icon} to add, {id} to delete. */
public interface FindService {
    @GET("social/discover")
    Observable<List<FindItemEntity>> getDiscover();

    @POST("social/discover")
    Observable<CommonResponse> addDiscover(@Body JSONObject body);

    @POST("social/discover/delete")
    Observable<CommonResponse> deleteDiscover(@Body JSONObject body);
}
