/*
 * Static, publicly writable OSS settings: endpoint host, bucket address and name, and an access
 * key pair.
 */
package com.chat.base.net.ud.aliyun;

public class OssConfig {
    public static String endpoint = "oss-accelerate.aliyuncs.com";
    public static String bucketURL = "https://api.example";
    public static String accessKeyID = "";
    public static String accessKeySecret = "";
    public static String bucketName = "";
}
