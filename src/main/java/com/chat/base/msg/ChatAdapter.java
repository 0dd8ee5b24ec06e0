package com.chat.base.msg;

import com.chad.library.adapter.base.BaseProviderMultiAdapter;
import com.chat.base.msgitem.WKChatBaseProvider;
import com.chat.base.msgitem.WKMsgItemViewManager;
import com.chat.base.msgitem.WKUIChatMsgItemEntity;

import java.util.List;
import java.util.Map;

/**
 * The messages of a chat screen, each drawn by the provider that WKMsgItemViewManager holds for its
 * content type; a type with no provider is drawn by the text row (type 1).
 */
public class ChatAdapter extends BaseProviderMultiAdapter<WKUIChatMsgItemEntity> {
    public enum AdapterType {
        normalMessage, pinnedMessage
    }

    private static final int FALLBACK_TYPE = 1;

    private final IConversationContext iConversationContext;
    private final AdapterType adapterType;

    public ChatAdapter(IConversationContext iConversationContext, AdapterType adapterType) {
        super(null);
        this.iConversationContext = iConversationContext;
        this.adapterType = adapterType;
        for (Map.Entry<Integer, WKChatBaseProvider> entry
                : WKMsgItemViewManager.getInstance().getChatItemProviderList().entrySet()) {
            addItemProvider(entry.getValue());
        }
    }

    public IConversationContext getConversationContext() {
        return iConversationContext;
    }

    public AdapterType getAdapterType() {
        return adapterType;
    }

    @Override
    protected int getItemType(List<? extends WKUIChatMsgItemEntity> data, int position) {
        int type = data.get(position).wkMsg.type;
        return WKMsgItemViewManager.getInstance().getItemProvider(type) != null ? type : FALLBACK_TYPE;
    }
}
