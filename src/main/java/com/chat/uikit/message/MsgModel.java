/*
 * A singleton over MsgService. It posts read receipts and passes the server's result to an
 * ICommonListener. It also fetches a chat's info, saves it in the IM layer's channel store, and
 * then runs a callback.
 */
package com.chat.uikit.message;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.net.ICommonListener;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.util.ArrayList;
import java.util.List;

public class MsgModel extends WKBaseModel {
    /**
     * The holder class creates the instance on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static final class Holder {
        private static final MsgModel INSTANCE = new MsgModel();
    }

    public static MsgModel getInstance() {
        return Holder.INSTANCE;
    }

    private MsgModel() {
    }

    /** Read receipts for messages of one channel; code 200 when the server took them. */
    public void readedMessages(String channelID, byte channelType, List<String> messageIDs, ICommonListener listener) {
        JSONObject body = new JSONObject();
        body.put("channel_id", channelID);
        body.put("channel_type", channelType);
        // The ids are copied into a new ArrayList, so later changes to the caller's list do not
        // alter the request body.
        body.put("message_ids", new JSONArray(new ArrayList<>(messageIDs)));
        request(createService(MsgService.class).readedMessages(body), new IRequestResultListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
                // The body's own status and msg are passed on, so a successful HTTP reply can
                // still reach the listener with a non-200 status.
                listener.onResult(result.status, result.msg);
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(code, msg);
            }
        });
    }

    /** Fetches the chat's info and stores it in the IM layer's channels; done runs after, also on a failure. */
    public void fetchChannel(String channelID, byte channelType, Runnable done) {
        MsgService service = createService(MsgService.class);
        // Group chats use the group endpoint. Every other channel type, personal included, uses
        // the user endpoint.
        request(channelType == WKChannelType.GROUP ? service.groupChannel(channelID) : service.userChannel(channelID),
                new IRequestResultListener<WKChannel>() {
                    @Override
                    public void onSuccess(WKChannel result) {
                        // The id and type are overwritten from the arguments, so the saved channel
                        // is keyed by the requested chat whatever the response body holds.
                        result.channelID = channelID;
                        result.channelType = channelType;
                        WKIM.getInstance().getChannelManager().saveOrUpdateChannel(result);
                        done.run();
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        // done runs on failure too, so a caller waiting on it always continues,
                        // with whatever channel is already stored.
                        done.run();
                    }
                });
    }
}
