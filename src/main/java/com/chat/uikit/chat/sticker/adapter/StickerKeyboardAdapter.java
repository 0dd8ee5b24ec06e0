/*
 * Binds each sticker in the sticker keyboard to a single-layout cell. It passes the sticker's
 * category and path to StickerManager, which loads the Lottie animation into the cell's image view
 * at the size given to the constructor.
 */
package com.chat.uikit.chat.sticker.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.uikit.R;
import com.chat.uikit.chat.sticker.StickerManager;
import com.chat.uikit.chat.sticker.entity.Sticker;

import org.telegram.ui.Components.RLottieImageView;

public class StickerKeyboardAdapter extends BaseQuickAdapter<Sticker, BaseViewHolder> {
    /**
     * Pixel size handed to StickerManager for every cell.
     */
    private int width;
    public StickerKeyboardAdapter(int size) {
        super(R.layout.chat_item_sticker_keyboard);
        this.width = size;
    }

    @Override
    protected void convert(BaseViewHolder holder, Sticker sticker) {
        View view = holder.findView(R.id.stickerItemView);
        RLottieImageView imageView = view.findViewById(R.id.stItem);
        StickerManager.getInstance().bindLottie(getContext(), imageView, sticker.category, sticker.path, width);
    }
}
