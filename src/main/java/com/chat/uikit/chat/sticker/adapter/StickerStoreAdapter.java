/*
 * Binds sticker-store rows, each showing a pack's cover, title, description, a strip of up to five
 * preview stickers, and an add or remove button. A button tap does not change the row directly. It
 * invokes the "sticker_add_by_category" or "sticker_remove_by_category" endpoint with the pack
 * category. The outcome is reported back through notifyItem, which flips the added flag and
 * rebinds the matching rows.
 */
package com.chat.uikit.chat.sticker.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.endpoint.EndpointManager;
import com.chat.uikit.R;
import com.chat.uikit.chat.sticker.entity.Sticker;
import com.chat.uikit.chat.sticker.entity.StoreEntity;
import com.chat.uikit.chat.sticker.views.StickerView;

import java.util.List;

import org.telegram.messenger.AndroidUtilities;

public class StickerStoreAdapter extends BaseQuickAdapter<StoreEntity, BaseViewHolder> {

    public StickerStoreAdapter() {
        super(R.layout.item_sticker_store_layout);
    }

    @Override
    protected void convert(BaseViewHolder helper, StoreEntity item) {
        StickerView titleImg = helper.findView(R.id.stickerTitle);
        titleImg.setData(item.category, item.cove_bin, AndroidUtilities.dp2(35));

        TextView nameTv = helper.findView(R.id.nameTv);
        nameTv.setText(item.title);

        TextView descTv = helper.findView(R.id.descTv);
        descTv.setText(item.desc);

        List<Sticker> stickers = item.stickers;
        LinearLayout llyContent = helper.findView(R.id.llyContent);
        if (!stickers.isEmpty()) {
            // Old previews are cleared first because a recycled holder still holds the previous
            // pack's views.
            if (llyContent.getChildCount() != 0) {
                llyContent.removeAllViews();
            }
            // The strip is capped at five, each view weighted equally. For example, a 12-sticker
            // pack shows its first 5, and a 3-sticker pack shows all 3.
            int size = Math.min(stickers.size(), 5);
            for (int i = 0; i < size; i++) {
                Sticker st = stickers.get(i);
                StickerView st_ima = new StickerView(getContext());
                llyContent.addView(st_ima, new LinearLayout.LayoutParams(AndroidUtilities.dp2(55), AndroidUtilities.dp2(55), 1.0f));
                st_ima.setData(st.category, st.path, AndroidUtilities.dp2(55));
            }
        }

        Button addBtn = helper.findView(R.id.addBtn);
        // The added flag chooses the label, the colour and the endpoint. The click listener is
        // replaced on every bind so it always refers to the item currently bound.
        if (item.added) {
            addBtn.setText(R.string.str_remove);
            addBtn.setBackgroundColor(getContext().getColor(R.color.reminderColor));
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EndpointManager.getInstance().invoke("sticker_remove_by_category", item.category);
                }
            });
        } else {
            addBtn.setText(R.string.str_add);
            addBtn.setBackgroundColor(getContext().getColor(R.color.colorAccent));
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EndpointManager.getInstance().invoke("sticker_add_by_category", item.category);
                }
            });
        }
    }

    /**
     * Every entry whose category matches is updated and rebound, not just the first one. The
     * category must be non-null because equals is called on it.
     */
    public void notifyItem(String category, boolean added) {
        List<StoreEntity> list = getData();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                StoreEntity entity = list.get(i);
                if (category.equals(entity.category)) {
                    entity.added = added;
                    notifyItemChanged(i);
                }
            }
        }
    }
}
