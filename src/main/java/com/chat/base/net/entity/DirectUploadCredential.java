package com.chat.base.net.entity;

/** A short-lived object-storage credential for putting one object directly. */
public class DirectUploadCredential {
    public String endpoint;
    public String bucketName;
    public String objectKey;
    public String accessKeyId;
    public String accessKeySecret;
    public String securityToken;
}
