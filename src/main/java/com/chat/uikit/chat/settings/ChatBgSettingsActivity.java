/*
 * Lists the channel's background choices in a three-column grid. Tapping an entry opens
 * ChatBgPreviewActivity, which saves on confirm. Picking an album image instead goes through a
 * 9:16 crop and is saved straight away as a local background. Both paths end in the
 * "char_bg_update" endpoint, whose handler here reloads the list from storage. That handler fires
 * "reset_chat_bg" only when the applied setting changed, and it is removed in onDestroy.
 */
package com.chat.uikit.chat.settings;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chat.base.act.WKCropImageActivity;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.EndpointHandler;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.glide.ChooseMimeType;
import com.chat.base.glide.ChooseResult;
import com.chat.base.glide.GlideUtils;
import com.chat.base.utils.WKLogUtils;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActChatBgSettingLayoutBinding;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.util.List;

public class ChatBgSettingsActivity extends WKBaseActivity<ActChatBgSettingLayoutBinding> {
    ChatBgSettingAdapter adapter;
    private String channelId;
    private byte channelType;
    ChatBgSetting currentChatBgSetting;
    @Override
    protected ActChatBgSettingLayoutBinding getViewBinding() {
        return   ActChatBgSettingLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.chat_bg_settings_title);
    }

    @Override
    protected void initView() {
        showTitleRightView();


        wkVBinding.chooseFromAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlideUtils.getInstance().chooseIMG(ChatBgSettingsActivity.this, 1, true, ChooseMimeType.img, false, new GlideUtils.ISelectBack() {
                    @Override
                    public void onBack(List<ChooseResult> paths) {
                        // Only the first returned result is used, and an empty path is ignored.
                        if (paths!=null&&paths.size()>0){
                            ChooseResult r= paths.get(0);
                            if (!TextUtils.isEmpty(r.path)){
                                //跳到裁剪页面
                                Intent intent = new Intent(ChatBgSettingsActivity.this, WKCropImageActivity.class);
                                intent.putExtra("path",r.path);
                                // A portrait 9:16 crop.
                                intent.putExtra("aspectRatioX",9);
                                intent.putExtra("aspectRatioY",16);
                                // The cropped image comes back in chooseResultLac below.
                                chooseResultLac.launch(intent);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // These are the same extras that the preview screen is given, so both screens address the
        // same preference key.
        channelId = intent.getStringExtra("channelID");
        channelType =intent.getByteExtra("channelType", WKChannelType.GROUP);
        // Taken when the screen opens and updated by the handler below after each applied change,
        // so it holds the last applied value. It is null if the stored text cannot be
        // parsed.
        currentChatBgSetting =ChatBgManager.getChatBgSetting(channelId,channelType);

        // Built from storage separately from the read above. If the stored text cannot be parsed,
        // the list has the default entry selected while currentChatBgSetting is null.
        List<ChatBgSetting> channelSettingsData = ChatBgManager.getChannelSettingsData(channelId, channelType);
        WKLogUtils.d("chatbg --getChannelSettingsData--- channelId"+channelId+" -channelType -" +channelType+channelSettingsData.toString());

        adapter =new ChatBgSettingAdapter(channelSettingsData);


        // Three columns in a vertical staggered grid.
        wkVBinding.recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        wkVBinding.recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {

                // The adapter's current list: it is replaced after each save.
                ChatBgSetting setting = (ChatBgSetting) adapter.getItem(position);

                // The preview receives the channel and the tapped setting, and it does the saving
                // itself.
                Intent intent = new Intent(ChatBgSettingsActivity.this,ChatBgPreviewActivity.class);

                intent.putExtra("channelType",channelType);
                intent.putExtra("channelID",channelId);

                intent.putExtra("setting",setting);
                startActivity(intent);
            }
        });//点击事件
        // The handler is registered under a global name that the preview screen and the crop
        // result invoke.
        EndpointManager.getInstance().setMethod("char_bg_update", new EndpointHandler() {
            @Override
            public Object invoke(Object object) {
                ChatBgSetting setting =(ChatBgSetting) object;
                if (setting!=null){
                    // The list is rebuilt from storage rather than edited, so the selection marks
                    // and the preserved local entry match what setChatBg actually wrote.
                    List<ChatBgSetting> data = ChatBgManager.getChannelSettingsData(channelId, channelType);
                    adapter.setNewInstance(data);
                    // reset_chat_bg fires only when the saved setting differs from the one last
                    // applied, by index or local path.
                    if (!setting.equals(currentChatBgSetting)){//设置跟之前的不一样，才重置背景

                        // equals compares the object that was passed in, not the stored JSON. For
                        // example, choosing bundled 2 after a local image passes {2, null},
                        // although storage holds {2, "/x.jpg"}.
                        EndpointManager.getInstance().invoke("reset_chat_bg",setting);
                        currentChatBgSetting = setting;
                    }

                }
                return null;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the handler stops later updates from reaching this finished screen's adapter.
        EndpointManager.getInstance().remove("char_bg_update");
    }

    /**
     * The launcher is registered as a field initializer because the Activity Result API requires
     * registration before the activity is started.
     */
    ActivityResultLauncher<Intent> chooseResultLac = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
       if (result.getResultCode() == RESULT_OK) {
            if (result.getData() != null) {

                // The crop screen returns the cropped file's location in its "path" extra.
                String  path= result.getData().getStringExtra("path");

                // Index -1 marks a local background, and it is saved without going through the
                // preview.
                ChatBgSetting chatBgSetting = new ChatBgSetting(-1);
                chatBgSetting.localBg = path;
                ChatBgManager.setChatBg(channelId,channelType,chatBgSetting);

                // This is the same handler the preview uses, so the grid reloads and the chat
                // background resets when the choice differs.
                EndpointManager.getInstance().invoke("char_bg_update",chatBgSetting);//更新聊天背景

            }
        }

    });
}
