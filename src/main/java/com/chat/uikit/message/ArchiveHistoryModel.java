/*
 * Requests one page of archived history for a channel through MsgService. It sends the peer,
 * channel type, anchor and before cursors with a fixed limit of 20, and the base model's request
 * passes the outcome to the listener.
 */
package com.chat.uikit.message;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.net.IRequestResultListener;

public final class ArchiveHistoryModel extends WKBaseModel {
    public void load(String peer, byte channelType, String anchorOrder,
                     String beforeOrder, IRequestResultListener<ArchiveHistoryPage> listener) {
        JSONObject object = new JSONObject();
        object.put("channel_id", peer);
        object.put("channel_type", channelType);
        object.put("anchor_message_id", anchorOrder);
        object.put("before_message_id", beforeOrder);
        object.put("limit", 20);
        request(createService(MsgService.class).archiveHistory(object), listener);
    }
}
