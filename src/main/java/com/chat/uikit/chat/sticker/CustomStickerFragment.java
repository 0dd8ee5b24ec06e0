/*
 * Shows the user's custom stickers in a four-column grid. It takes the list cached by
 * StickerManager, or asks CustomStickerPresenter for it when that cache is null. A fetched list
 * waits in stickerList until the fragment is visible; initData then binds it and clears the field
 * so onResume does not bind it again. A tap on the first cell opens CustomStickerManagerActivity,
 * and a tap elsewhere publishes the sticker through "custom_sticker_click". While the fragment
 * lives it also answers "sticker_custom_update" by rebinding from StickerManager.
 */
package com.chat.uikit.chat.sticker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.GridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chat.base.base.WKBaseFragment;
import com.chat.base.endpoint.EndpointHandler;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.utils.AndroidUtilities;
import com.chat.uikit.chat.sticker.adapter.CustomStickerAdapter;
import com.chat.uikit.chat.sticker.entity.Sticker;
import com.chat.uikit.chat.sticker.service.CustomStickerPresenter;
import com.chat.uikit.chat.sticker.service.StickerContract;
import com.chat.uikit.databinding.FragStickerKeyboardBinding;

import java.util.ArrayList;
import java.util.List;

public class CustomStickerFragment extends WKBaseFragment<FragStickerKeyboardBinding> implements StickerContract.ICustomStickerView{
    private CustomStickerAdapter stickerAdapter;
    private StickerContract.ICustomStickerPresenter presenter;
    @Override
    protected FragStickerKeyboardBinding getViewBinding() {
        return FragStickerKeyboardBinding.inflate(getLayoutInflater());
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return super.getDefaultViewModelCreationExtras();
    }


    @Override
    protected void initView() {
        // Each cell is sized from 75 dp converted to pixels for the current screen density.
        stickerAdapter = new CustomStickerAdapter( AndroidUtilities.dp(75f));
        wkVBinding.recyclerView.setLayoutManager(new GridLayoutManager(getContext(),4));
        wkVBinding.recyclerView.setAdapter(stickerAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter = new CustomStickerPresenter(this);
        // Using the cached list lets the grid fill without a request; only a null cache triggers a
        // fetch.
        stickerList = StickerManager.getInstance().getCustomRef();
        if (stickerList==null) {
            presenter.getCustomStickers();
        }else {
            initData();
        }

    }

    /**
     * Pending list waiting to be bound; it is non-null only between a load and the next initData.
     */
    List<Sticker> stickerList;

    @Override
    protected void initData() {

        if (stickerList!=null) {
            stickerAdapter.setNewInstance(stickerList);
        }

        stickerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // Position 0 is the entry to the manager screen, not a sticker to send.
                if (position==0) {
                    startActivity(new Intent(getContext(), CustomStickerManagerActivity.class));
                }
                else {
                    List<?> list = adapter.getData();
                    Sticker sticker = (Sticker) list.get(position);
                    EndpointManager.getInstance().invoke("custom_sticker_click", sticker);
                }
            }
        });
        // Clearing this means onResume rebinds only when a newer result has arrived in
        // onGetCustomStickers.
        stickerList = null;
        // The handler is registered under a fixed name, so a later registration replaces it;
        // onDestroy removes it.
        EndpointManager.getInstance().setMethod("sticker_custom_update", new EndpointHandler() {
            @Override
            public Object invoke(Object o) {
                stickerAdapter.setNewInstance(StickerManager.getInstance().getCustomRef());
                stickerAdapter.notifyDataSetChanged();
                return null;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EndpointManager.getInstance().remove("sticker_custom_update");
    }

    public String getCategory() {
        return "sticker_custom";
    }

    @Override
    public void onGetCustomStickers(ArrayList<Sticker> result) {
        if (result!= null) {
            stickerList = result;
            // While the fragment is hidden the list stays in stickerList, and onResume binds it
            // later.
            if (isVisible()) {
                initData();
            }

        }
    }

    @Override
    public void onAddCustomSticker() {

    }

    @Override
    public void onRemoveCustomSticker() {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (stickerList!=null) {
            initData();
        }
    }
}
