/*
 * Renders a grid of custom stickers with two row types: type 0 is an add-button cell sized to a
 * square of the given width, and type 1 is a sticker image with an optional checkbox. Each sticker
 * row is drawn according to the multi-select flag and the map of selected stickers, which is keyed
 * by sticker path. Changing either of them through the setters rebinds the whole list. Selected
 * stickers are dimmed to half opacity and get an accent-coloured checked box without a border.
 */
package com.chat.uikit.chat.sticker.adapter;

import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.ui.Theme;
import com.chat.base.ui.components.CheckBox;
import com.chat.base.utils.AndroidUtilities;
import com.chat.base.utils.WKLogUtils;
import com.chat.uikit.R;
import com.chat.uikit.chat.sticker.StickerManager;
import com.chat.uikit.chat.sticker.entity.Sticker;

import org.telegram.ui.Components.RLottieImageView;

public class CustomStickerAdapter extends BaseMultiItemQuickAdapter<Sticker, BaseViewHolder> {
    /**
     * Side length in pixels of the square add-button cell; sticker rows do not use it.
     */
    private int width;
    public boolean multiSelected;
    /**
     * Keys are sticker paths, and a row counts as selected when its path maps to a non-null entry.
     * A null map means nothing is selected.
     */
    public ArrayMap<String, Sticker> selectedMap;

    public ArrayMap<String, Sticker> getSelectedMap() {
        return selectedMap;
    }

    public boolean isMultiSelected() {
        return multiSelected;
    }

    /**
     * View type 0 maps to the add-button layout and type 1 to a sticker cell; selection starts off
     * with no map.
     */
    public CustomStickerAdapter(int width) {
        addItemType(0, R.layout.item_add_button);//占位
        addItemType(1, R.layout.item_custom_sticker);
        multiSelected = false;
        selectedMap = null;
        this.width = width;
    }


    /**
     * The caller's map is kept by reference, so entries it adds or removes show up on the next
     * bind.
     */
    public CustomStickerAdapter(boolean multiSelected, ArrayMap<String, Sticker> selectedMap, int width,
            ICheckedChangerListener checkedChangerListener) {
        addItemType(0, R.layout.item_add_button);//占位
        addItemType(1, R.layout.item_custom_sticker);
        this.multiSelected = multiSelected;
        this.selectedMap = selectedMap;
        this.width = width;

    }


    @Override
    protected void convert(BaseViewHolder helper, Sticker item) {
        // The item's own type picks the branch and matches the layout registered for it in the
        // constructor.
        switch (item.getItemType()) {
            case 0:
                final View view = helper.findView(R.id.itemButtonAdd);

                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // Width and height are both set to the constructor's width, so the add cell is
                // always square.
                layoutParams.width = width;
                layoutParams.height = width;
                view.setLayoutParams(layoutParams);

                ImageView add = (ImageView) helper.findView(R.id.ivAdd);
                Theme.setColorFilter(getContext(), add, R.color.popupTextColor);
                break;
            case 1:
                RLottieImageView imageView = (RLottieImageView) helper.findView(R.id.ivLottie);
                StickerManager.getInstance().bindLottieAsBitmap(getContext(), imageView, item.path);

                CheckBox checkBox = (CheckBox) helper.findView(R.id.checkbox);
                WKLogUtils.e("alex -----convert " + multiSelected);
                // The checkbox style is reapplied on every bind because recycled holders may come
                // from rows bound in another mode.
                if (multiSelected) {
                    checkBox.setResId(getContext(), R.mipmap.round_check2);
                    checkBox.setDrawBackground(true);
                    checkBox.setBorderColor(ContextCompat.getColor(getContext(), R.color.white));
                    checkBox.setSize(24);
                    checkBox.setColor(Theme.colorAccount, ContextCompat.getColor(getContext(), R.color.white));
                    checkBox.setEnabled(true);
                    checkBox.setVisibility(View.VISIBLE);

                } else {
                    checkBox.setVisibility(View.GONE);
                }
                // Selection styling runs even when the checkbox is hidden, so a sticker found in
                // the map is still drawn at 0.5 alpha outside multi-select mode.
                if (selectedMap != null && selectedMap.get(item.path) != null) {
                    checkBox.setChecked(true, true);
                    checkBox.setHasBorder(false);
                    checkBox.setStrokeWidth(0);
                    imageView.setAlpha(0.5f);
                    checkBox.setBorderColor(Theme.colorAccount);
                } else {
                    checkBox.setChecked(false, true);
                    checkBox.setHasBorder(true);
                    checkBox.setStrokeWidth(AndroidUtilities.dp(1));
                    imageView.setAlpha(1.0f);
                    checkBox.setBorderColor(ContextCompat.getColor(getContext(), R.color.color999));
                }

                break;
        }
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }


    public interface ICheckedChangerListener {
        void onChange(int pos, Sticker item);
    }

    /**
     * Clearing empties the shared map itself, so the caller's copy loses its selections too. The
     * list is then fully rebound so every checkbox reflects the new mode.
     */
    public void setMultiSelected(boolean multiSelected) {
        this.multiSelected = multiSelected;
        if (this.selectedMap != null) {
            this.selectedMap.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Only the reference is swapped; passing null removes all highlighting on the rebind.
     */
    public void setSelectedMap(ArrayMap<String, Sticker> map) {
        this.selectedMap = map;
        notifyDataSetChanged();
    }
}
