package com.lorvevan.wukongim.entity;

import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

import java.util.Map;

/** One row of the message table. */
public class WKMsg {
    public static final int STATUS_SENDING = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAIL = 2;

    /** Local row id, also the key of the send ack and of upload progress. */
    public long clientSeq;
    /** Unique per message, made by the sender; the server keeps it. */
    public String clientMsgNO;
    /** Given by the server once the message is accepted. */
    public String messageID;
    public long messageSeq;
    public String channelID;
    public byte channelType;
    public String fromUID;
    public int type;
    /** Seconds. */
    public long timestamp;
    /** STATUS_SENDING, STATUS_SUCCESS, STATUS_FAIL or the server's refusal code. */
    public int status;
    public int flame;
    public int viewed;
    public long viewedAt;
    public int isDeleted;
    public String robotID;
    public WKMsgSetting setting = new WKMsgSetting();
    public WKMsgExtra remoteExtra = new WKMsgExtra();
    public Map<String, Object> localExtraMap;
    /** The encoded content (JSON), as stored. */
    public String content;
    public WKMessageContent baseContentMsgModel;

    public WKChannel getChannelInfo() {
        return WKIM.getInstance().getChannelManager().getChannel(channelID, channelType);
    }
}
