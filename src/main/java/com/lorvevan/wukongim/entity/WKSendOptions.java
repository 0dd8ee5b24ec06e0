/*
 * Per-send options: the receipt setting and robot id copied onto the message.
 */
package com.lorvevan.wukongim.entity;

public class WKSendOptions {
    public WKMsgSetting setting = new WKMsgSetting();
    public String robotID;
}
