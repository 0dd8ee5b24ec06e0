package com.lorvevan.wukongim.entity;

public class WKMsgSetting {
    /** 1 asks the receivers for read receipts. */
    public int receipt;
}
