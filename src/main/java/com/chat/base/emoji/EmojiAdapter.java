/*
 * Binds each string in the list to one emoji cell and draws its image through the shared
 * EmojiManager, with the image's stroke width set to zero.
 */
package com.chat.base.emoji;

import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.R;
import com.chat.base.ui.components.FilterImageView;

import java.util.List;

public class EmojiAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    private final int width;
    public EmojiAdapter(List<String> datas, int width) {
        super(R.layout.item_emoji_layout, datas);
        this.width = width;
    }

    @Override
    protected void convert(BaseViewHolder holder, String s) {
        // The drawable is looked up on every bind, so a recycled cell always shows the emoji for
        // its current position rather than the one it held before.
        FilterImageView emojiIv = holder.getView(R.id.emojiIv);
        LinearLayout itemContainer = holder.getView(R.id.itemContainer);
        emojiIv.setStrokeWidth(0);
        emojiIv.setImageDrawable(EmojiManager.getInstance().getDrawable(getContext(), s));
    }
}
