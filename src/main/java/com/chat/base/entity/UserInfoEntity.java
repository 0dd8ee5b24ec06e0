package com.chat.base.entity;

/**
 * The logged-in user as the server returns it; WKConfig keeps it as JSON.
 */
public class UserInfoEntity {
    public String uid;
    public String name;
    public String username;
    public String token;
    public String im_token;
    public String phone;
    public String zone;
    public String short_no;
    public String chat_pwd;
    public String lock_screen_pwd;
    /** Minutes in the background after which the screen lock asks for its password. */
    public int lock_after_minute;
    public String rsa_public_key;
    public Setting setting;

    /** The user's privacy and security switches, 0 or 1 each. */
    public static class Setting {
        public int search_by_phone;
        public int search_by_short;
        public int stealth;
        public int hide_last_seen;
        public int offline_protection;
        public int device_lock;
        public int zhiwang_pro_on;

        public boolean isZhiwangProOn() {
            return zhiwang_pro_on == 1;
        }
    }
}
