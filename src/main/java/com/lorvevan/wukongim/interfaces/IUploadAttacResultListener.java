package com.lorvevan.wukongim.interfaces;

import com.lorvevan.wukongim.msgmodel.WKMessageContent;

public interface IUploadAttacResultListener {
    /** ok with the content whose url is now set, or false when the upload failed. */
    void onUploadResult(boolean ok, WKMessageContent content);
}
