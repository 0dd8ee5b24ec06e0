package com.chat.base.net.entity;

/** The plain {status, msg} answer of the API. */
public class CommonResponse {
    public int status;
    public String msg;
}
