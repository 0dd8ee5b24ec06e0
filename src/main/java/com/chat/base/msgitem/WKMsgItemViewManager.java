/*
 * A process-wide registry mapping each message content type to the one provider that draws it;
 * ChatAdapter reads it on every view-type lookup and bind.
 */
package com.chat.base.msgitem;

import java.util.LinkedHashMap;
import java.util.Map;

/** The chat rows that modules register, one provider per message content type. */
public class WKMsgItemViewManager {
    private static final class Holder {
        private static final WKMsgItemViewManager INSTANCE = new WKMsgItemViewManager();
    }

    /**
     * A second registration for the same content type replaces the first, so the last one to
     * register wins.
     */
    private final Map<Integer, WKChatBaseProvider> providers = new LinkedHashMap<>();

    private WKMsgItemViewManager() {
    }

    public static WKMsgItemViewManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Synchronized so that registrations from module setup and lookups from the UI thread see a
     * consistent map.
     */
    public synchronized void addChatItemViewProvider(int contentType, WKChatBaseProvider provider) {
        providers.put(contentType, provider);
    }

    public synchronized WKChatBaseProvider getItemProvider(int contentType) {
        return providers.get(contentType);
    }
}
