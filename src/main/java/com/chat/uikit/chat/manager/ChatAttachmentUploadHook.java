package com.chat.uikit.chat.manager;

import com.lorvevan.wukongim.WKIM;

/** The IM layer's upload hook: a media message goes through WKSendMsgUtils.uploadChatAttachment before it is sent. */
public final class ChatAttachmentUploadHook {
    private ChatAttachmentUploadHook() {
    }

    public static void register() {
        WKIM.getInstance().getMsgManager().addOnUploadAttachmentListener(
                (msg, listener) -> WKSendMsgUtils.getInstance().uploadChatAttachment(msg, listener));
    }
}
