/*
 * Pure helpers deciding whether the chat view should stay pinned to its newest message.
 */
package com.chat.uikit.chat;

final class ChatTailPolicy {
    static boolean followTail(boolean hasLaterHistory, boolean canScrollDown,
                              boolean userTouchingList) {
        return !hasLaterHistory && !canScrollDown && !userTouchingList;
    }

    static boolean hasLaterHistory(long displayedLastSeq, long channelLastSeq,
                                   boolean previousValue) {
        // Non-positive sequence numbers count as unknown, so the earlier answer is kept.
        if (displayedLastSeq <= 0 || channelLastSeq <= 0) {
            return previousValue;
        }
        return displayedLastSeq < channelLastSeq;
    }
}
