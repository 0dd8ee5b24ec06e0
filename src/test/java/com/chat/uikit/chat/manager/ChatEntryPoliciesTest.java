/*
 * Calls the two entry policies with plain values: whether a set password gates each channel type,
 * and which gift responses open the composer or what failure text to show.
 */
package com.chat.uikit.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvevan.wukongim.entity.WKChannelType;

import org.junit.Test;

/** The gates before a chat opens and before the gift composer opens; both checks stay. */
public class ChatEntryPoliciesTest {
    @Test
    public void theChatPasswordIsAskedOnlyWhenSetAndNotForAPerson() {
        assertTrue(ChatPasswordEntryPolicy.requiresPassword(true, WKChannelType.GROUP));
        assertFalse(ChatPasswordEntryPolicy.requiresPassword(true, WKChannelType.PERSONAL));
        assertFalse(ChatPasswordEntryPolicy.requiresPassword(false, WKChannelType.GROUP));
    }

    @Test
    public void theGiftComposerOpensOnlyOn200AndOtherwiseExplains() {
        assertTrue(CrystalGiftEntryPolicy.shouldOpenComposer(200));
        assertFalse(CrystalGiftEntryPolicy.shouldOpenComposer(503));
        assertEquals("余额不足", CrystalGiftEntryPolicy.failureMessage("余额不足"));
        // A blank or null message falls back to the fixed text, while a non-blank message is
        // passed through unchanged.
        assertEquals("金豆赠送尚未完成服务配置，请稍后再试", CrystalGiftEntryPolicy.failureMessage("  "));
        assertEquals("金豆赠送尚未完成服务配置，请稍后再试", CrystalGiftEntryPolicy.failureMessage(null));
    }
}
