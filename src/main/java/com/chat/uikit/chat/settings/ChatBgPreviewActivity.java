/*
 * Shows one chosen background full screen and, when the user confirms, saves it for the channel
 * and then closes. The setting, channel ID and channel type arrive as intent extras from the
 * settings list. Saving is followed by an invoke of the "char_bg_update" endpoint, so that the
 * list screen refreshes.
 */
package com.chat.uikit.chat.settings;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.EndpointManager;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActChatBgPreviewLayoutBinding;
import com.lorvevan.wukongim.entity.WKChannelType;

/**
 * 聊天区域背景预览
 */
public class ChatBgPreviewActivity extends WKBaseActivity<ActChatBgPreviewLayoutBinding> {
    ChatBgSetting setting;
    private String channelId;
    private byte channelType;
    @Override
    protected ActChatBgPreviewLayoutBinding getViewBinding() {
        return   ActChatBgPreviewLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.chat_bg_preview_title);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        try {
            // Android 13 and later use the typed getSerializableExtra, and older versions use the
            // cast form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                setting = intent.getSerializableExtra("setting",  ChatBgSetting.class);
            }
            else{
                setting = (ChatBgSetting) intent.getSerializableExtra("setting");
            }
            if (setting!=null){
                ChatBgManager.bindChatBgView(ChatBgPreviewActivity.this,wkVBinding.ivBgPreview,setting);
            }
            channelId = intent.getStringExtra("channelID");
            // Falls back to WKChannelType.GROUP when the extra is absent, matching the settings
            // screen's fallback.
            channelType =intent.getByteExtra("channelType", WKChannelType.GROUP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        wkVBinding.llyChatBgSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //设置背景
                ChatBgManager.setChatBg(channelId,channelType,setting);


                // The settings screen's handler for this name rebuilds its list and may reset the
                // chat background. If setting is null, setChatBg has already returned without
                // saving, and the handler ignores null.
                EndpointManager.getInstance().invoke("char_bg_update",setting);
                finish();
            }
        });
    }
}
