/*
 * A chat needs its password only when that feature is enabled and the channel is not a personal
 * one.
 */
package com.chat.uikit.chat.manager;

import com.lorvevan.wukongim.entity.WKChannelType;

final class ChatPasswordEntryPolicy {

    private ChatPasswordEntryPolicy() {
    }

    static boolean requiresPassword(boolean chatPasswordEnabled, byte channelType) {
        return chatPasswordEnabled && channelType != WKChannelType.PERSONAL;
    }
}
