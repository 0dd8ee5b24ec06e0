package com.chat.uikit.message.pinned;

/**
 * One pinned record of a group as the pinned sync lists it: the message it pins, and the version at which it was
 * pinned or (is_deleted = 1) unpinned.
 */
public class PinnedMessage {
    public String message_id;
    public long message_seq;
    public String channel_id;
    public byte channel_type;
    public long version;
    public int is_deleted;
}
