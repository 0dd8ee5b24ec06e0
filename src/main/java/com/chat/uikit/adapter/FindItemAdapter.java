/*
 * Binds discovery entries into rows with a title and a cropped icon, and attaches a long-press
 * popup to each row. The popup's single delete entry reports back through IListener with the row's
 * entity. The listener is read when the menu entry is tapped, so addListener can be called before
 * or after rows are bound.
 */
package com.chat.uikit.adapter;

import android.app.Activity;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.config.WKApiConfig;
import com.chat.base.entity.PopupMenuItem;
import com.chat.base.glide.GlideUtils;
import com.chat.base.utils.AndroidUtilities;
import com.chat.base.utils.WKDialogUtils;
import com.chat.uikit.R;
import com.chat.uikit.enity.FindItemEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout, ids and strings are uikit's resources.
 */
public class FindItemAdapter extends BaseQuickAdapter<FindItemEntity, BaseViewHolder> {

    /**
     * Used as the Glide context and for converting the 36dp icon size to pixels.
     */
    public Activity activityT;

    public FindItemAdapter(List<FindItemEntity> data, Activity mActivity) {
        super(R.layout.item_find_list_layout, data);
        this.activityT = mActivity;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, FindItemEntity t) {
        holder.setText(com.chat.uikit.R.id.titleTV, t.name);

        ImageView imageIV = holder.findView(com.chat.uikit.R.id.imageIV);
        // The icon field is passed through WKApiConfig.getShowUrl before Glide loads it.
        String avatarUrl = WKApiConfig.getShowUrl(t.icon);
        GlideUtils.getInstance().showImgCrop(activityT, avatarUrl, imageIV, AndroidUtilities.dp2px(activityT,36), AndroidUtilities.dp2px(activityT,36), 8);
        addEvent(holder, t);
    }
    /**
     * Holds only one listener; each call to addListener replaces the previous one.
     */
    private IListener iListener;
    public void addListener(IListener iItemMenuClick) {
        this.iListener = iItemMenuClick;
    }

    /**
     * Builds a fresh popup list on every bind. The lambda captures this row's entity, so a
     * recycled view reports the entity it was last bound to.
     */
    private void addEvent(BaseViewHolder helper, FindItemEntity findItemEntity) {
        ArrayList<PopupMenuItem> popupMenuItems = new ArrayList<>();

        popupMenuItems.add(new PopupMenuItem(getContext().getString(com.chat.uikit.R.string.delete), com.chat.uikit.R.mipmap.msg_delete, () -> iListener.onClick(ItemMenu.delete, findItemEntity)));

        WKDialogUtils.getInstance().setViewLongClickPopup(helper.getView(com.chat.uikit.R.id.contentLayout), popupMenuItems);
    }


    /**
     * Receives the chosen menu action together with the entity of the pressed row.
     */
    public interface IListener {
        void onClick(ItemMenu menu, FindItemEntity findItemEntity);
    }


    public enum ItemMenu {
        delete,//删除
    }

}
