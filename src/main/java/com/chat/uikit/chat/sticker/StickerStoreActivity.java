/*
 * Lists the store's categories and keeps them current. Each onResume refetches the store. While it
 * is open, the activity registers as StickerManager.storeView, so an add or remove that
 * StickerManager performs updates the matching row. Its own presenter only fetches the store, and
 * add and remove results reach it through StickerManager.
 */
package com.chat.uikit.chat.sticker;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.chat.base.base.WKBaseActivity;
import com.chat.uikit.R;
import com.chat.uikit.chat.sticker.adapter.StickerStoreAdapter;
import com.chat.uikit.chat.sticker.entity.StickerDetail;
import com.chat.uikit.chat.sticker.entity.StoreEntity;
import com.chat.uikit.chat.sticker.service.StickerContract;
import com.chat.uikit.chat.sticker.service.StickerPresenter;
import com.chat.uikit.databinding.FragStickerKeyboardBinding;

import java.util.List;

/**
 * The sticker store: every category, each with an add or remove button; a tap on a row opens the
 * category's detail.
 */
public class StickerStoreActivity extends WKBaseActivity<FragStickerKeyboardBinding> implements StickerContract.IStickerView {
    private StickerStoreAdapter adapter;
    private StickerPresenter presenter;

    @Override
    protected FragStickerKeyboardBinding getViewBinding() {
        return FragStickerKeyboardBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.sticker_store);
    }

    @Override
    protected void initView() {
        adapter = new StickerStoreAdapter();
        wkVBinding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        wkVBinding.recyclerView.setAdapter(adapter);
        // Opens StickerDetailActivity with the tapped row's category as the category extra.
        adapter.setOnItemClickListener((a, view, position) -> startActivity(new Intent(this, StickerDetailActivity.class)
                .putExtra("category", adapter.getItem(position).category)));
    }

    @Override
    protected void initData() {
        // Registered before the first load, so StickerManager's onAdd and onRemove callbacks reach
        // this screen.
        StickerManager.getInstance().storeView = this;
        // This presenter reports to this activity; only getStoreList is called on it here.
        presenter = new StickerPresenter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so a category added or removed on another screen shows when
        // the user returns.
        presenter.getStoreList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so a newer store screen that registered since
        // keeps its place.
        if (StickerManager.getInstance().storeView == this) StickerManager.getInstance().storeView = null;
    }

    @Override
    public void onGetCategories(List<StoreEntity> list) {
    }

    @Override
    public void onGetStories(List<StoreEntity> list) {
        adapter.setList(list);
    }

    @Override
    public void onStickerDetail(String category, StickerDetail stickerDetail) {
    }

    @Override
    public void onAdd(String category) {
        // The boolean gives the adapter the category's new added state: true here, false in
        // onRemove.
        adapter.notifyItem(category, true);
    }

    @Override
    public void onRemove(String category) {
        adapter.notifyItem(category, false);
    }
}
