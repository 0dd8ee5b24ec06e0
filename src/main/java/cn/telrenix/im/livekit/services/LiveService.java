/*
 * Declares the call server's endpoints as a Retrofit interface whose calls each return an RxJava
 * Observable. Most requests send a fastjson JSONObject body, and outcome-only calls answer with a
 * CommonResponse. Accept and room state put the room name into the URL path, while pending_call
 * takes no input.
 */
package cn.telrenix.im.livekit.services;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The call server's API. Paths have no leading slash, so Retrofit resolves them under the base URL's path.
 */
public interface LiveService {

    @POST("rtc/diagnostics")
    Observable<CommonResponse> callDiagnostic(@Body JSONObject body);

    @POST("rtc/rooms")
    Observable<CreateRoomRes> createRoom(@Body JSONObject body);

    /**
     * The room is named only in the path, and the request has no body.
     */
    @POST("rtc/rooms/{room_name}/accept")
    Observable<AcceptRes> videoCallingAccept(@Path("room_name") String roomName);

    @GET("rtc/pending_call")
    Observable<PendingIncomingCallRes> pendingIncomingCall();

    @POST("rtc/refuse")
    Observable<CommonResponse> videoCallingRefused(@Body JSONObject body);

    @POST("rtc/cancel")
    Observable<CommonResponse> videoCallingCancel(@Body JSONObject body);

    /**
     * The answer stays a raw JSONObject, so callers read its fields by key.
     */
    @GET("rtc/rooms/{room_name}")
    Observable<JSONObject> groupRoomState(@Path("room_name") String roomName);

    @POST("rtc/member")
    Observable<CommonResponse> updateGroupMember(@Body JSONObject body);

    @POST("rtc/invite")
    Observable<CommonResponse> inviteGroupMembers(@Body JSONObject body);
}
