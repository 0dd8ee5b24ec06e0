package com.chat.uikit.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** When a new message scrolls the chat to its end, and when later history is known to exist. */
public class ChatTailPolicyTest {
    @Test
    public void followsTheTailOnlyAtTheEndWithNothingLaterAndNoTouch() {
        assertTrue(ChatTailPolicy.followTail(false, false, false));
        assertFalse(ChatTailPolicy.followTail(true, false, false));
        assertFalse(ChatTailPolicy.followTail(false, true, false));
        assertFalse(ChatTailPolicy.followTail(false, false, true));
    }

    @Test
    public void laterHistoryComesFromKnownSequencesElseKeepsThePreviousAnswer() {
        assertTrue(ChatTailPolicy.hasLaterHistory(5, 9, false));
        assertFalse(ChatTailPolicy.hasLaterHistory(9, 9, true));
        assertTrue(ChatTailPolicy.hasLaterHistory(0, 9, true));
        assertFalse(ChatTailPolicy.hasLaterHistory(5, 0, false));
    }
}
