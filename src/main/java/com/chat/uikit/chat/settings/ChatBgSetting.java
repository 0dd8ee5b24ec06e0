/*
 * A single background choice, which is serialized to pass between screens and is stored as index
 * plus local path.
 */
package com.chat.uikit.chat.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Objects;

/**
 * 聊天区域背景设置
 */
public class ChatBgSetting implements Serializable {
    /**
     * 0 is the default, -1 a local image at localBg, and 1 to 6 a bundled drawable.
     */
    public int index=0; //角标

    public String localBg;//本地选择的背景

    /**
     * Used only for marking the picker list. It is not stored and not compared in equals.
     */
    public boolean selected;//是否是选中的

    ChatBgSetting(){}

    ChatBgSetting(int index){
        this.index = index;
    }

    @Override
    public boolean equals(@Nullable Object obj) {

        if (obj instanceof  ChatBgSetting){
            ChatBgSetting setting = (ChatBgSetting) obj;
            return index == setting.index&&Objects.equals(localBg,setting.localBg);
        }
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return index+" - "+localBg;
    }
}
