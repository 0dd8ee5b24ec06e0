/*
 * Fills each row of a gift's receive-record list with a formatted time, the receiver's name, the
 * quantity and an avatar, using the Activity given at construction for image loading.
 */
package cn.telrenix.im.crystalgift.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.telrenix.im.crystalgift.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.config.WKApiConfig;
import com.chat.base.glide.GlideUtils;
import com.chat.base.utils.WKTimeUtils;

import java.util.List;

public class CrystalGiftRecordAdapter extends BaseQuickAdapter<CrystalGiftRecordItem, BaseViewHolder> {
    /**
     * Activity passed to every Glide call in convert as its context.
     */
    Activity activityT;
    public CrystalGiftRecordAdapter(List<CrystalGiftRecordItem> list, Activity activity) {
        super(R.layout.item_record_layout, list);
        this.activityT = activity;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, CrystalGiftRecordItem crystalGiftRecordItem) {
        // Rows without a createTime show an empty time rather than formatting an empty value;
        // others are shown in MM-dd HH:mm form.
        String strTime = "";
        if(!TextUtils.isEmpty(crystalGiftRecordItem.createTime)){
            strTime = WKTimeUtils.getInstance().getTimeWithFormat(crystalGiftRecordItem.createTime,"MM-dd HH:mm");
        }
        baseViewHolder.setText(R.id.receive_create_at_t_v, strTime);
        baseViewHolder.setText(R.id.receive_user_name_t_v, crystalGiftRecordItem.username);
        baseViewHolder.setText(R.id.receive_quantity_t_v, crystalGiftRecordItem.quantity);

        ImageView open_crystal_gift_i_v = baseViewHolder.getView(R.id.open_crystal_gift_i_v);
        // Without a uid there is no avatar URL to build, so showAvatarImg gets empty ids;
        // otherwise width and height query parameters of 38 are added to the avatar URL to request
        // a small image.
        if (TextUtils.isEmpty(crystalGiftRecordItem.uid)){
            GlideUtils.getInstance().showAvatarImg(activityT, "", "", open_crystal_gift_i_v);
        }else {
            String avatarUrl = WKApiConfig.getAvatarUrl(crystalGiftRecordItem.uid);
            GlideUtils.getInstance().showImg(activityT, avatarUrl + "?width=38&height=38", open_crystal_gift_i_v, 5);
        }
    }
}
