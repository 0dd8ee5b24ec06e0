package com.chat.uikit.chat.manager;

import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

/** One message of WKSendMsgUtils.sendMessages: the content and the channel it goes to. */
public class SendMsgEntity {
    public WKChannel wkChannel;
    public WKMessageContent messageContent;
}
