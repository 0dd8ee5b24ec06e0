/*
 * Shows the stickers of one store category, named by the Intent extra "category", and offers to
 * add the whole category. initData asks StickerPresenter for the detail. onStickerDetail fills the
 * five-column grid, the title and the description, and sets the add button by whether the category
 * is already added. After a successful add, onAdd disables the button and broadcasts
 * "sticker_category_load".
 */
package com.chat.uikit.chat.sticker;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.utils.AndroidUtilities;
import com.chat.uikit.R;
import com.chat.uikit.chat.sticker.adapter.StickerKeyboardAdapter;
import com.chat.uikit.chat.sticker.entity.Sticker;
import com.chat.uikit.chat.sticker.entity.StickerDetail;
import com.chat.uikit.chat.sticker.entity.StoreEntity;
import com.chat.uikit.chat.sticker.service.StickerContract;
import com.chat.uikit.chat.sticker.service.StickerPresenter;
import com.chat.uikit.databinding.ActStickerDetailLayoutBinding;

import java.util.List;

public class StickerDetailActivity extends WKBaseActivity<ActStickerDetailLayoutBinding> implements StickerContract.IStickerView{

    private StickerContract.IStickerPresenter presenter;
    StickerKeyboardAdapter stickerAdapter ;
    RecyclerView recyclerView;

    @Override
    protected ActStickerDetailLayoutBinding getViewBinding() {
        return ActStickerDetailLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView tv) {
        tv.setText(R.string.sticker_store);
    }

    @Override
    protected void initData() {
        String category = getIntent().getStringExtra("category");
        // Without a category no presenter is created and the screen stays empty.
        if (!TextUtils.isEmpty(category)) {
            presenter = new StickerPresenter(this);
            presenter.getStickerDetail(category);
        }

    }

    @Override
    protected void initView() {
        recyclerView = wkVBinding.rcyStickerDetail;
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL));
        // Cell width is a fifth of the screen width minus 60 px, rounded up. On a 1080 px screen
        // that is ceil(1020/5) = 204.
        int itemW = (int) Math.ceil((AndroidUtilities.getScreenWidth()-60)/5f);
        stickerAdapter = new StickerKeyboardAdapter(itemW);
        hideTitleRightView();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public void onGetCategories(List<StoreEntity> result) {

    }

    @Override
    public void onGetStories(List<StoreEntity> result) {

    }

    @Override
    public void onStickerDetail(String category, StickerDetail detail) {
        List<Sticker> stickerList = detail.stickers;
        // The adapter is attached only when the category has stickers, so an empty category leaves
        // the grid without an adapter.
        if (stickerList!=null && stickerList.size()>0) {
            stickerAdapter.setNewInstance(stickerList);
            recyclerView.setAdapter(stickerAdapter);
        }
        // For an added category the button is disabled, and any earlier add listener is replaced
        // by one that does nothing.
        if (detail.added) {
            wkVBinding.addBtn.setEnabled(false);
            wkVBinding.addBtn.setText( R.string.str_added);
            wkVBinding.addBtn.setBackgroundColor(getApplicationContext().getColor(R.color.colorAccentDisabled)); // 设置按钮背景颜色
            wkVBinding.addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }else {
            wkVBinding.addBtn.setText(R.string.str_add);
            wkVBinding.addBtn.setBackgroundColor(getApplicationContext().getColor(R.color.colorAccent)); // 设置按钮背景颜色
            wkVBinding.addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adding goes through this screen's presenter. On success onAdd runs.
                    presenter.addByCategory(detail.category);
                }
            });
        }
        // The category title is shown both in the title bar and in nameTv.
        TextView titleTv = wkVBinding.rootLayout.findViewById(R.id.titleCenterTv);
        titleTv.setText(detail.title);

        wkVBinding.nameTv.setText(detail.title);
        wkVBinding.descTv.setText(detail.desc);
    }

    @Override
    public void onAdd(String category) {
        // Disabling the button blocks a second add request. The broadcast lets any handler
        // registered for sticker_category_load reload.
        wkVBinding.addBtn.setEnabled(false);
        EndpointManager.getInstance().invoke("sticker_category_load", null);
    }

    @Override
    public void onRemove(String category) {

    }
}
