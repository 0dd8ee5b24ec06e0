package com.chat.base.endpoint.entity;

import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKSendOptions;

/** Handed to the "send_message" category before a send; handlers may adjust the options. */
public class WKSendMsgMenu {
    public WKChannel channel;
    public WKSendOptions options;

    public WKSendMsgMenu(WKChannel channel, WKSendOptions options) {
        this.channel = channel;
        this.options = options;
    }
}
