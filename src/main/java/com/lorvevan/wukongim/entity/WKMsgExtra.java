package com.lorvevan.wukongim.entity;

/** State of a message changed by the server after it was sent. */
public class WKMsgExtra {
    /** 1 once the sender revoked the message. */
    public int revoke;
}
