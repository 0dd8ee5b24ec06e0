/*
 * Holds the result of a pinned-message sync for one channel: the synced message records and the
 * pinned entries. Both are public fields, with plain getters and setters over them.
 */
package com.chat.uikit.message.pinned;

import com.lorvevan.wukongim.entity.WKSyncRecent;

import java.util.List;

public class AsyncPinnedEntity {
    public List<WKSyncRecent> messages;
    public List<PinnedMessage> pinned_messages;

    public final List<WKSyncRecent> getMessages() {
        return this.messages;
    }

    public final List<PinnedMessage> getPinned_messages() {
        return this.pinned_messages;
    }

    public final void setMessages(List<WKSyncRecent> list) {
        this.messages = list;
    }

    public final void setPinned_messages(List<PinnedMessage> list) {
        this.pinned_messages = list;
    }
}
