package com.chat.uikit.message;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;
import com.chat.uikit.message.pinned.AsyncPinnedEntity;
import com.lorvevan.wukongim.entity.WKChannel;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** The message API, and the info of the chats the messages are in. */
public interface MsgService {
    /** {channel_id, channel_type, message_ids}: the user has read these messages. */
    @POST("message/readed")
    Observable<CommonResponse> readedMessages(@Body JSONObject body);

    /** {channel_id, channel_type, version}: the group's pinned records newer than version, with their messages. */
    @POST("message/pinned/sync")
    Observable<AsyncPinnedEntity> asyncGroupPinnedMsg(@Body JSONObject body);

    /** {channel_id, channel_type, message_id, message_seq}: pins the message, or unpins it when pinned. */
    @POST("message/pinned")
    Observable<CommonResponse> setOrUnsetMsg2Pinned(@Body JSONObject body);

    /** {channel_id, channel_type}: unpins every message of the group. */
    @POST("message/pinned/clear")
    Observable<CommonResponse> removeGroupAllPinnedMsgs(@Body JSONObject body);

    /** {channel_id, channel_type, anchor_message_id, before_message_id, limit}: a page of archived history. */
    @POST("message/archive/history")
    Observable<ArchiveHistoryPage> archiveHistory(@Body JSONObject body);

    /** A person's chat info: channel_name, receipt. */
    @GET("users/{uid}")
    Observable<WKChannel> userChannel(@Path("uid") String uid);

    /** A group's chat info, for its members: channel_name, receipt. */
    @GET("groups/{group_no}")
    Observable<WKChannel> groupChannel(@Path("group_no") String groupNo);
}
