package com.chat.base.net.entity;

/** The stored file's path, as file/upload and the chunk merge answer it. */
public class UploadResultEntity {
    public String path;
}
