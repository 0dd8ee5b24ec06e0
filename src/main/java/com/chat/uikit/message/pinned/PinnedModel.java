/*
 * Sends pinned-message requests for a channel to the server through MsgService. It is a lazily
 * created singleton. Each method builds a JSON body from its arguments and passes the call to the
 * request helper it inherits. The set/unset and clear-all results are reduced to an
 * ICommonListener code, with 200 meaning success. The sync result is passed on only when it is
 * non-null.
 */
package com.chat.uikit.message.pinned;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.net.ICommonListener;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;
import com.chat.uikit.message.MsgService;

public class PinnedModel extends WKBaseModel {
    private PinnedModel() {

    }

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so every caller
     * gets the same instance.
     */
    private static class PinnedModelBinder {
        static final PinnedModel pinnedModel = new PinnedModel();
    }

    public static PinnedModel getInstance() {
        return PinnedModelBinder.pinnedModel;
    }

    /**
     * pinned_version goes into the "version" field. The callback fires only when a non-null entity
     * comes back. Failures and null results send no callback, so callers must not wait for one.
     */
    public void asyncPinnedMsgs(String channel_id, byte channel_type, long pinned_version, iGetPinnedMsg listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("channel_id", channel_id);
        jsonObject.put("channel_type", channel_type);
        jsonObject.put("version", pinned_version);
        // The response body is parsed as AsyncPinnedEntity, which holds the message records and
        // pinned entries for the channel.
        request(createService(MsgService.class).asyncGroupPinnedMsg(jsonObject), new IRequestResultListener<AsyncPinnedEntity>() {
            @Override
            public void onSuccess(AsyncPinnedEntity result) {
                if(result != null){
                    listener.onGet(result);
                }
            }

            // This body is empty, so the listener is never told about failures from this request.
            @Override
            public void onFail(int code,String msg) {
            }
        });
    }

    /**
     * Both message_id and message_seq are sent to the setOrUnsetMsg2Pinned call. The listener may
     * be null, and then the result is dropped.
     */
    public void onGroupPinnedAction(String channel_id, byte channel_type, String message_id, long message_seq, ICommonListener iCommonListener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("channel_id", channel_id);
        jsonObject.put("channel_type", channel_type);
        jsonObject.put("message_id", message_id);
        jsonObject.put("message_seq", message_seq);
        request(createService(MsgService.class).setOrUnsetMsg2Pinned(jsonObject), new IRequestResultListener<CommonResponse>() {

            @Override
            public void onSuccess(CommonResponse result) {
                if (iCommonListener != null) {
                    // The response body is ignored. Success is always reported as 200 with an
                    // empty message, so callers compare the code against 200.
                    iCommonListener.onResult(200, "");
                }
            }

            @Override
            public void onFail(int code, String msg) {
                if (iCommonListener != null) {
                    iCommonListener.onResult(code, msg);
                }
            }
        });

    }

    /**
     * Only the channel fields are sent, so the request targets every pinned message in that
     * channel. The result is reported the same way as in onGroupPinnedAction.
     */
    public void onGroupPinnedClearAll(String channel_id, byte channel_type, ICommonListener iCommonListener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("channel_id", channel_id);
        jsonObject.put("channel_type", channel_type);
        request(createService(MsgService.class).removeGroupAllPinnedMsgs(jsonObject), new IRequestResultListener<CommonResponse>() {

            @Override
            public void onSuccess(CommonResponse result) {
                if (iCommonListener != null) {
                    iCommonListener.onResult(200, "");
                }
            }

            @Override
            public void onFail(int code, String msg) {
                if (iCommonListener != null) {
                    iCommonListener.onResult(code, msg);
                }
            }
        });

    }

    public interface iGetPinnedMsg {
        void onGet(AsyncPinnedEntity list);
    }

}
