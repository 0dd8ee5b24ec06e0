package com.lorvevan.wukongim.entity;

import java.util.Map;

/**
 * A message as the server lists it (sync and pinned replies, and the "recv" frame of the IM
 * connection use the same keys); MsgManager.saveSyncChannelMSGs stores these.
 */
public class WKSyncRecent {
    public String message_id;
    public long message_seq;
    public String client_msg_no;
    public String from_uid;
    public String channel_id;
    public byte channel_type;
    /** Seconds. */
    public long timestamp;
    public int receipt;
    public int flame;
    public int revoke;
    public int is_deleted;
    /** The content as encoded by WKMessageContent, with its "type". */
    public Map<String, Object> payload;
}
