package com.chat.uikit.message;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** The message API. */
public interface MsgService {
    /** {channel_id, channel_type, message_ids}: the user has read these messages. */
    @POST("message/readed")
    Observable<CommonResponse> readedMessages(@Body JSONObject body);
}
