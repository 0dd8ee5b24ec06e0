/*
 * The adapter turns each message's content type into a view type, choosing type 1 when no provider
 * is registered for it. The shared providers from WKMsgItemViewManager then fill each row inside
 * chat_item_base_layout. Because one provider instance serves every adapter that draws its type,
 * the adapter points the provider back at itself both when it creates a holder and on every bind.
 */
package com.chat.base.msg;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.R;
import com.chat.base.msgitem.WKChatBaseProvider;
import com.chat.base.msgitem.WKMsgItemViewManager;
import com.chat.base.msgitem.WKUIChatMsgItemEntity;

/**
 * The messages of a chat screen, each drawn by the provider that WKMsgItemViewManager holds for its
 * content type; a type with no provider is drawn by the text row (type 1).
 */
public class ChatAdapter extends BaseQuickAdapter<WKUIChatMsgItemEntity, BaseViewHolder> {
    public enum AdapterType {
        normalMessage, pinnedMessage
    }

    /**
     * Content type 1 is the text row; if type 1 has no provider either, such rows stay unfilled.
     */
    private static final int FALLBACK_TYPE = 1;

    public ChatAdapter(IConversationContext iConversationContext, AdapterType adapterType) {
        super(R.layout.chat_item_base_layout);
    }

    @Override
    protected int getDefItemViewType(int position) {
        int type = getData().get(position).wkMsg.type;
        // For example, a message of type 3 with no registered provider gets view type 1, and
        // convert then draws it with the type-1 provider.
        return WKMsgItemViewManager.getInstance().getItemProvider(type) != null ? type : FALLBACK_TYPE;
    }

    @NonNull
    @Override
    protected BaseViewHolder onCreateDefViewHolder(@NonNull ViewGroup parent, int viewType) {
        WKChatBaseProvider provider = WKMsgItemViewManager.getInstance().getItemProvider(viewType);
        // Points the provider at this adapter and the parent's context before the holder exists.
        if (provider != null) provider.setAdapter(this, parent.getContext());
        return super.onCreateDefViewHolder(parent, viewType);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, WKUIChatMsgItemEntity item) {
        // The holder's view type is already the fallback where needed, so this lookup matches the
        // one getDefItemViewType made.
        WKChatBaseProvider provider = WKMsgItemViewManager.getInstance().getItemProvider(holder.getItemViewType());
        if (provider != null) {
            // Set again on every bind because another ChatAdapter may have claimed the same shared
            // provider since the holder was created.
            provider.setAdapter(this, getContext());
            provider.convert(holder, item);
        }
    }
}
