package com.chat.base.net.entity;

/** Asks the server to check a directly put object and take it as the upload. */
public class DirectUploadCompleteRequest {
    public String objectKey;
    public long size;
    public String traceId;

    public DirectUploadCompleteRequest(String objectKey, long size, String traceId) {
        this.objectKey = objectKey;
        this.size = size;
        this.traceId = traceId;
    }
}
