package com.lorvevan.wukongim.interfaces;

import com.lorvevan.wukongim.entity.WKMsg;

/**
 * The upload hook that the chat code sets on MsgManager: it uploads the file of a media message
 * and reports on the listener; the message is sent only after a successful report.
 */
public interface IUploadAttachmentListener {
    void onUploadAttachment(WKMsg msg, IUploadAttacResultListener listener);
}
