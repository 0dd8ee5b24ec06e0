/*
 * Binds the sticker-pack tab strip: each tab plays its pack's cover animation at 30dp. A tab is
 * marked selected when its adapter position equals currentIndex.
 */
package com.chat.uikit.chat.sticker.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.uikit.R;
import com.chat.uikit.chat.sticker.StickerManager;
import com.chat.uikit.chat.sticker.entity.StoreEntity;

import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.RLottieImageView;

public class StickerTitleAdapter extends BaseQuickAdapter<StoreEntity, BaseViewHolder> {
    /**
     * Defaults to 0, so the first tab shows as selected until an index is set.
     */
    private int currentIndex;

    public int getCurrentIndex() {
        return currentIndex;
    }

    public StickerTitleAdapter(List<StoreEntity> data) {
        super(R.layout.chat_item_sticker_tab, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, StoreEntity storeEntity) {
        View view = holder.findView(R.id.tabTitle);
        view.setSelected(getItemPosition(storeEntity) == currentIndex);
        RLottieImageView imageView = view.findViewById(R.id.stTabTitle);
        StickerManager.getInstance().bindLottie(getContext(), imageView, storeEntity.category, storeEntity.cove_bin, AndroidUtilities.dp2(30));
    }

    /**
     * This only stores the index. A tab's selected state changes only when the tab is rebound, so
     * callers must notify the adapter for the highlight to move.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }
}
