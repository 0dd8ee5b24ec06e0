/*
 * Lets the user manage custom stickers in a four-column grid: add new ones from the gallery, or in
 * a multi-select mode pin chosen stickers to the top or delete them. The title-bar button switches
 * the adapter between browse and select mode. The selection is an ArrayMap keyed by sticker path,
 * shared by the activity and the adapter. Picked images are uploaded on a background thread and
 * each success is registered through CustomStickerPresenter; the uploadRes counter fires one
 * "sticker_custom_load" broadcast after the last image finishes. Two endpoints, registered in
 * initData and removed in onDestroy, let other code ask this screen to refresh or to open the
 * picker.
 */
package com.chat.uikit.chat.sticker;

import android.graphics.BitmapFactory;
import android.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.EndpointHandler;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.glide.ChooseMimeType;
import com.chat.base.glide.ChooseResult;
import com.chat.base.glide.GlideUtils;
import com.chat.base.net.ud.aliyun.AliyunCloadUploader;
import com.chat.base.ui.Theme;
import com.chat.base.utils.AndroidUtilities;
import com.chat.base.utils.WKFileUtils;
import com.chat.base.utils.WKLogUtils;
import com.chat.uikit.R;
import com.chat.uikit.chat.sticker.adapter.CustomStickerAdapter;
import com.chat.uikit.chat.sticker.entity.Sticker;
import com.chat.uikit.chat.sticker.service.CustomStickerPresenter;
import com.chat.uikit.chat.sticker.service.StickerContract;
import com.chat.uikit.databinding.ActStickerCustomLayoutBinding;

import java.util.ArrayList;
import java.util.List;

public class CustomStickerManagerActivity extends WKBaseActivity<ActStickerCustomLayoutBinding> implements StickerContract.ICustomStickerView{
    CustomStickerAdapter adapter;
    TextView rightTv;

    /**
     * Source list for the grid, taken from StickerManager's cache or from the presenter's result.
     */
    ArrayList<Sticker> customStickers;

    CustomStickerPresenter presenter;

    /**
     * Initial select mode handed to each new adapter; the live mode is read from
     * adapter.multiSelected.
     */
    private boolean multiSelected = false;
    /**
     * Selected stickers keyed by path. initData creates a fresh map each time it rebuilds the
     * adapter, so earlier selections are dropped.
     */
    private ArrayMap<String, Sticker> selectedMap;


    @Override
    protected ActStickerCustomLayoutBinding getViewBinding() {
        return ActStickerCustomLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView tv) {
        tv.setText(R.string.my_stored);
    }

    @Override
    protected void initView() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        wkVBinding.rcyStickerCustom.setLayoutManager(gridLayoutManager);
        customStickers = StickerManager.getInstance().getCustomRef();
        presenter = new CustomStickerPresenter(this);
        // Only a non-empty cache is used; an empty or null cache triggers a fetch whose result
        // arrives in onGetCustomStickers.
        if (customStickers!=null && customStickers.size()>0) {
            initData();
        } else {
            presenter.getCustomStickers();
        }

        rightTv = findViewById(com.chat.base.R.id.titleRightTv);
        rightTv.setText(R.string.title_manage);
        rightTv.setVisibility(View.VISIBLE);
        rightTv.setClickable(true);

        wkVBinding.tvAddTop.setBackground( Theme.createSelectorDrawable(Theme.getPressedColor()));
        wkVBinding.tvAddTop.setOnClickListener(v -> {
            // The selected keys are sticker paths, so the presenter receives paths. The map is
            // cleared right after the request is sent and the grid is redrawn to drop the
            // checkmarks. The loading view stays up until dismissLoading is called.
            if (adapter.selectedMap.size()>0) {
                showLoading("");
                presenter.add2TopCustomSticker(adapter.selectedMap.keySet().toArray(new String[0]));
                adapter.selectedMap.clear();
                adapter.notifyDataSetChanged();
            }
        });

        wkVBinding.tvDelete.setBackground( Theme.createSelectorDrawable(Theme.getPressedColor()));
        wkVBinding.tvDelete.setOnClickListener(v -> {
            // Same flow as pin-to-top, but for removal; onRemoveCustomSticker then reloads the
            // list and resets the buttons.
            if (adapter.selectedMap.size()>0) {
                showLoading("");
                presenter.removeCustomSticker(adapter.selectedMap.keySet().toArray(new String[0]));
                adapter.selectedMap.clear();
            }
        });

    }


    @Override
    protected void rightLayoutClick() {
        WKLogUtils.e("devtag -管理-- onClick");
        // The adapter exists only after initData has run with a non-null list, so taps before the
        // first load are ignored.
        if (adapter == null) {
            return;
        }
        if (adapter.multiSelected) {
            adapter.setMultiSelected(false);
        }
        else {
            adapter.setMultiSelected(true);
        }
        // Switching mode in either direction starts with an empty selection.
        adapter.selectedMap.clear();
        enableConfirm();
    }

    /**
     * In select mode the title button reads complete and the action bar with the pin and delete
     * buttons is shown. Otherwise the button reads manage and the bar is hidden.
     */
    public void enableConfirm() {
        if (adapter.multiSelected) {
            rightTv.setText(R.string.title_complete);
            wkVBinding.rlyManager.setVisibility(View.VISIBLE);
        }
        else {
            rightTv.setText(R.string.title_manage);
            wkVBinding.rlyManager.setVisibility(View.GONE);
        }
    }


    /**
     * While nothing is selected both buttons are disabled and drawn at half opacity. For example,
     * deselecting the last sticker sets alpha 0.5 on both.
     */
    public void checkDeleteConfirm() {
        if (adapter.selectedMap.size()>0) {
            wkVBinding.tvAddTop.setAlpha(1f);
            wkVBinding.tvAddTop.setEnabled(true);

            wkVBinding.tvDelete.setEnabled(true);
            wkVBinding.tvDelete.setAlpha(1f);
        }
        else {
            wkVBinding.tvAddTop.setAlpha(0.5f);
            wkVBinding.tvAddTop.setEnabled(false);

            wkVBinding.tvDelete.setEnabled(false);
            wkVBinding.tvDelete.setAlpha(0.5f);
        }
    }


    @Override
    protected void initData() {
        selectedMap = new ArrayMap<>();
            if (customStickers!=null) {
                // The checked-change callback and item taps both go through updateItem, so
                // selection toggling has a single code path.
                adapter = new CustomStickerAdapter(multiSelected, selectedMap, AndroidUtilities.dp(75f), new CustomStickerAdapter.ICheckedChangerListener() {
                    @Override
                    public void onChange(int i, Sticker sticker) {
                        CustomStickerManagerActivity.this.updateItem(i, sticker);
                    }
                });


                adapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int i) {
                        if (adapter.multiSelected) {
                            CustomStickerManagerActivity.this.updateItem(i,adapter.getItem(i));

                            checkDeleteConfirm();
                        }
                        else {
                            //StickerPopup
                            WKLogUtils.d("devtag --- 预览图片");
                            // In browse mode, position 0 opens the image picker instead of a
                            // preview.
                            if (i==0) {
                                onChoose();
                            }
                            else {
                                ImageView imageView = view.findViewById(R.id.ivLottie);
                                // The preview list is a copy of the cached list without its first
                                // entry, so indices shift by one. If the grid shows that same
                                // list, tapping position 3 opens the preview at index 2. indexOf
                                // matches by equals, not by position.
                                List<Object> list = new ArrayList<>();
                                list.addAll(StickerManager.getInstance().getCustomRef());
                                list.remove(0);
                                int curIndex = list.indexOf(adapter.getData().get(i));
                                StickerManager.getInstance().showCustomStickerPopup(CustomStickerManagerActivity.this,curIndex,list,imageView);
                            }
                        }

                    }
                });
                adapter.setNewInstance(customStickers);
                wkVBinding.rcyStickerCustom.setAdapter(adapter);
            }


        // Each call to initData registers these handlers again under fixed names, replacing the
        // earlier ones.
        EndpointManager.getInstance().setMethod("sticker_custom_manager_update", new EndpointHandler() {
            @Override
            public Object invoke(Object o) {
                CustomStickerManagerActivity.this.updateData();
                return null;
            }
        });
        EndpointManager.getInstance().setMethod("sticker_custom_manager_onChoose", new EndpointHandler() {
            @Override
            public Object invoke(Object o) {
                CustomStickerManagerActivity.this.onChoose();
                return null;
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EndpointManager.getInstance().remove("sticker_custom_manager_update");
        EndpointManager.getInstance().remove("sticker_custom_manager_onChoose");
    }

    /**
     * Toggles membership by path, so a second call with the same path deselects it. Only row i is
     * redrawn, so i must be the sticker's adapter position.
     */
    private void updateItem(int i,Sticker sticker) {
        Sticker oldSticker = selectedMap.get(sticker.path);
        if (oldSticker!=null) {
            selectedMap.remove(sticker.path);
        }else {
            selectedMap.put(sticker.path,sticker);
        }
        adapter.selectedMap = selectedMap;
        adapter.notifyItemChanged(i);
    }

    /**
     * Number of uploads still pending from the last pick, stored under the single key below.
     */
    ArrayMap<String,Integer> uploadRes = new ArrayMap<>();
    String key = "KEY";

    /**
     * A count already removed by an earlier pick's reload counts as 1. Each finished image
     * subtracts one. When the count drops below 1, the list is reloaded once and the key is
     * removed. For example, 3 images go 3, 2, 1, 0 and then reload.
     */
    public void onHandlerResult(){
        Integer left = uploadRes.get(key);
        uploadRes.put(key,(left == null ? 1 : left)-1);
        if (uploadRes.get(key)<1) {
            EndpointManager.getInstance().invoke("sticker_custom_load", null);
            uploadRes.remove(key);
        }
    }

    @Override
    public void onGetCustomStickers(ArrayList<Sticker> result) {
        // initData builds a new adapter and selection map, so any selection is reset when data
        // arrives.
        customStickers = result;
        initData();
    }


    public void updateData() {
        ArrayList<Sticker> list = StickerManager.getInstance().getCustomRef();
        WKLogUtils.d("devtag ---- 接收到数据刷新事件 ------ "+list.size());
        // Rebinds from StickerManager's cache rather than from customStickers, so customStickers
        // can differ from what is shown.
        adapter.setNewInstance(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAddCustomSticker() {
        dismissLoading();
        // Each successful add counts down one pending upload; the reload happens on the last one.
        onHandlerResult();
    }

    @Override
    public void onRemoveCustomSticker() {
        dismissLoading();
        // Removal reloads at once instead of counting down, because one request covers all
        // selected paths.
        EndpointManager.getInstance().invoke("sticker_custom_load", null);
        checkDeleteConfirm();
    }

    public void onChoose() {
        // The picker callback only starts the work. A new thread reads the image bounds and starts
        // the uploads, keeping that work off the UI thread.
        GlideUtils.getInstance().chooseIMG(this, 1, false, ChooseMimeType.img, false, new GlideUtils.ISelectBack() {
            @Override
            public void onBack(List<ChooseResult> result) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && result.size() > 0) {
                            // The count is set before any upload starts, so an early callback
                            // always finds it. Each image ends in one decrement: onError calls it
                            // directly, and onSuccess reaches it through addCustomSticker and
                            // onAddCustomSticker.
                            uploadRes.put(key,result.size());
                            for (int i = 0; i < result.size(); i++) {
                                ChooseResult chooseResult = result.get(i);
                                // Width and height are read from the local file before upload and
                                // copied into the sticker afterwards.
                                BitmapFactory.Options options = WKFileUtils.getInstance().getImgInfoUseFactory(chooseResult.path);
                                String dirPath = "/sticker/custom/";
                                String filename = WKFileUtils.getInstance().getName(chooseResult.path);
                                AliyunCloadUploader.getInstance().upload(dirPath + filename, chooseResult.path, new AliyunCloadUploader.IUploadBackWithProgress() {

                                    @Override
                                    public void onProgressUpdate(int i) {

                                    }
                                    @Override
                                    public void onSuccess(String url) {
                                        // The sticker's path is the uploaded URL, which is also
                                        // the key used for selection.
                                        Sticker sticker = new Sticker();
                                        sticker.path = url;
                                        sticker.width = options.outWidth;
                                        sticker.height = options.outHeight;
                                        sticker.category = "custom";
                                        sticker.format = WKFileUtils.getInstance().getMIMEType(chooseResult.path);
                                        presenter.addCustomSticker(sticker);
                                    }

                                    @Override
                                    public void onError() {
                                        CustomStickerManagerActivity.this.onHandlerResult();
                                    }
                                });
                            }
                        }

                    }
                }).start();


            }

            @Override
            public void onCancel() {
            }
        });
    }
}
