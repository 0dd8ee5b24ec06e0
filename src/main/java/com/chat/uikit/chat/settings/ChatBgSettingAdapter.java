/*
 * Binds each ChatBgSetting into a grid cell. The cell's ImageView is drawn through
 * ChatBgManager.bindChatBgView, and its frame gets a stroke that marks the current selection.
 */
package com.chat.uikit.chat.settings;

import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.uikit.R;

import java.util.List;

public class ChatBgSettingAdapter extends BaseQuickAdapter<ChatBgSetting,BaseViewHolder> {
    public ChatBgSettingAdapter(@Nullable List<ChatBgSetting> data) {
        super(R.layout.item_chat_bg_setting,data);
    }


    public ChatBgSettingAdapter() {
        super(R.layout.item_chat_bg_setting);
    }
    @Override
    protected void convert(@NonNull BaseViewHolder baseViewHolder, ChatBgSetting chatBgSetting) {
        // For a local entry whose file is missing, bindChatBgView changes nothing, so a recycled
        // cell can keep its previous picture.
        ChatBgManager.bindChatBgView(getContext(),(ImageView) baseViewHolder.findView(R.id.ivChatBg),chatBgSetting);

        FrameLayout fryChatBg = baseViewHolder.findView(R.id.fryChatBg);
        // Fails hard if the item layout lacks fryChatBg, rather than skipping the stroke silently.
        if (fryChatBg==null)
            throw  new AssertionError();

        // Only the selected item and an unselected default item get a stroke. Other items get
        // none, so a recycled row loses the stroke it had.
        if (chatBgSetting.selected){
            fryChatBg.setBackgroundResource(R.drawable.stroke_bg_blue);
        }
        else {
            if (chatBgSetting.index==0){
                fryChatBg.setBackgroundResource(R.drawable.stroke_bg_gray);
            } else {
                fryChatBg.setBackground(null);
            }
        }

    }
}
