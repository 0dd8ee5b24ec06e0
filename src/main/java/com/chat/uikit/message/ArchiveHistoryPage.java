package com.chat.uikit.message;

import com.lorvevan.wukongim.entity.WKSyncRecent;

import java.util.List;

/** One page of a chat's archived history, newest first; next_before_message_id is the cursor of the next page. */
public class ArchiveHistoryPage {
    public List<WKSyncRecent> messages;
    public String next_before_message_id;
    public boolean has_more;
}
