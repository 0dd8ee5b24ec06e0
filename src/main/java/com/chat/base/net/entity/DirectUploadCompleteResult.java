/*
 * The server's verdict on a directly put object and its stored path.
 */
package com.chat.base.net.entity;

public class DirectUploadCompleteResult {
    public boolean verified;
    public String path;
}
