/*
 * Picks which channel id and which display name to use for an incoming call.
 */
package com.chat.uikit;

public final class IncomingCallRoute {

    private IncomingCallRoute() {
    }

    public static String channelId(boolean oneToOne, String senderUid, String groupChannelId) {
        // One-to-one calls use the sender's uid as the channel; group calls use the group's
        // channel id.
        return oneToOne ? senderUid : groupChannelId;
    }

    /**
     * Returns the first non-empty value among remark and name; otherwise it returns fallback
     * unchanged, even when fallback is null or empty.
     */
    public static String displayName(String remark, String name, String fallback) {
        if (remark != null && !remark.isEmpty()) {
            return remark;
        }
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return fallback;
    }
}
