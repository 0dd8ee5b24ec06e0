package com.chat.base.config;

/** The server's built-in accounts, which are never picked as people. */
public class WKSystemAccount {
    public static final String SYSTEM_TEAM = "u_10000";
    public static final String SYSTEM_FILE_HELPER = "fileHelper";

    public static boolean isSystemAccount(String channelID) {
        return SYSTEM_TEAM.equals(channelID) || SYSTEM_FILE_HELPER.equals(channelID);
    }
}
