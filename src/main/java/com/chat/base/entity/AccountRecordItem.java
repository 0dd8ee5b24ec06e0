/*
 * A plain record of a past login. The no-argument constructor lets fastjson fill it field by field
 * when WKConfig reads the login history, and the full constructor builds it in one step.
 */
package com.chat.base.entity;

/** One account that has logged in on this device. */
public class AccountRecordItem {
    public String uid;
    public String username;
    public String imShort;
    public String avatar;
    public String displayName;
    public String zone;
    /**
     * WKConfig.saveUserInfo always writes 2 here and leaves avatar empty.
     */
    public int type;

    public AccountRecordItem() {
    }

    public AccountRecordItem(String uid, String username, String imShort, String avatar,
                             String displayName, String zone, int type) {
        this.uid = uid;
        this.username = username;
        this.imShort = imShort;
        this.avatar = avatar;
        this.displayName = displayName;
        this.zone = zone;
        this.type = type;
    }
}
