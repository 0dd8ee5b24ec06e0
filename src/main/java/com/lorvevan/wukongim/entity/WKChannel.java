package com.lorvevan.wukongim.entity;

/** A conversation: a person (WKChannelType.PERSONAL) or a group, as stored in the channel table. */
public class WKChannel {
    public String channelID;
    public byte channelType;
    public String channelName;
    public String channelRemark;
    /** 1 asks for read receipts on messages sent to this channel. */
    public int receipt;

    public WKChannel() {
    }

    public WKChannel(String channelID, byte channelType) {
        this.channelID = channelID;
        this.channelType = channelType;
    }
}
