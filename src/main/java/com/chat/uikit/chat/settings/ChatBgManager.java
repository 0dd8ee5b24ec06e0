/*
 * Stores and applies one chat background choice per channel. Each choice is a ChatBgSetting kept
 * as a small JSON object in shared preferences, under a key built from the channel ID and type.
 * getChatBgSetting reads it back, and setChatBg writes it while keeping a local image path chosen
 * earlier. bindChatBgView turns a setting into what an ImageView shows: index 0 shows the default
 * drawable, -1 shows a local image file loaded through Glide, and 1 to 6 show a bundled drawable
 * picked by getChatBgResId. getChannelSettingsData builds the picker list from the stored setting
 * and marks the stored choice as selected.
 */
package com.chat.uikit.chat.settings;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.base.glide.GlideUtils;
import com.chat.uikit.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChatBgManager {
    /**
     * Number of bundled backgrounds. The picker loops over 1..COUNT, and getChatBgResId must have
     * a case for each of these values, or the extra entries fall back to the default drawable.
     */
    public static final int COUNT= 6;
    private ChatBgManager(){}
    /**
     * Holder class, so the single instance is built on the first getInstance call and is guarded
     * by Java's class initialization.
     */
    private static class ChatBgManagerBinder {
        final static ChatBgManager manager=new ChatBgManager();
    }
    public static ChatBgManager getInstance(){
        return ChatBgManagerBinder.manager;
    }

    public static void init(Context context){

    }

    /**
     * A null view or setting leaves the view untouched. Any exception is printed and swallowed, so
     * a failed bind also leaves the view as it was.
     */
    public static void   bindChatBgView(Context context, ImageView ivChatBg, ChatBgSetting setting){
        if (ivChatBg==null||setting==null){
            return;
        }
        try {
            switch (setting.index){
                case 0:{
                 //设置默认
                    ivChatBg.setImageBitmap(null);
                    // The bitmap is cleared first so that an image shown earlier does not cover
                    // this background.
                    ivChatBg.setBackgroundResource(R.mipmap.chat_bg_default);
                }
                break;
                case -1:{
                    //本地选择的背景
                    File localBgFile = new File(setting.localBg);
                    // If the file is missing, nothing changes and the view keeps what it showed
                    // before. A null localBg makes new File throw NullPointerException, which the
                    // catch absorbs. This branch never resets the background resource.
                    if (localBgFile.exists()){
                        GlideUtils.getInstance().showImgAsBitmap(context,localBgFile.getAbsolutePath(),ivChatBg);
                    }
                }
                break;
                default:{
                    // For example, index 4 maps to ic_chat_bg, while 7 or -5 give -1 and fall
                    // through to the default drawable below.
                    int chatBgResId = getChatBgResId(setting.index);
                    ivChatBg.setImageBitmap(null);
                    if (chatBgResId!=-1){
                        ivChatBg.setBackgroundResource(chatBgResId);
                    }
                    else {
                        ivChatBg.setBackgroundResource(R.mipmap.chat_bg_default);
                    }
                }
                break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 获得聊天区域背景设置
     */
    public static ChatBgSetting getChatBgSetting(String channelID, byte channelType){
        // A missing key yields an empty string, which returns a fresh setting with index 0 and no
        // local path.
        String ssString = WKSharedPreferencesUtil.getInstance().getSP(getSPKey(channelID, channelType), "");
        if (TextUtils.isEmpty(ssString)){
            return new ChatBgSetting();//默认
        }
        try {
            JSONObject jsonObject = new JSONObject(ssString);
            ChatBgSetting setting = new ChatBgSetting();
            // Keys absent from the JSON leave the field defaults, so an object with no "index"
            // reads as the default background.
            if (jsonObject.has("index")){
                setting.index = jsonObject.getInt("index");
            }
            if (jsonObject.has("localBg")){
                setting.localBg = jsonObject.getString("localBg");
            }
            return setting;
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached only when parsing fails, for example on malformed text or a non-integer index.
        // Callers must handle null: setChatBg then treats it as having no previous path, and
        // getChannelSettingsData selects the default entry.
        return null;
    }

    private static String getSPKey(String channelID, byte channelType){
        // For example, channel "abc" with type 2 gives "abc_bg_2", because the byte is appended as
        // a decimal number.
        return channelID+"_bg_"+channelType;
    }

    /**
     * 设置背景
     * @param channelID 频道id
     * @param channelType 频道类型
     * @param chatBgSetting 背景配置
     */
    public static void setChatBg(String channelID, byte channelType,ChatBgSetting chatBgSetting){
        if (chatBgSetting==null)
            return;
        // The previous value is read before it is overwritten, so that its local path can be
        // carried over.
        ChatBgSetting preSetting = getChatBgSetting(channelID, channelType);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("index",chatBgSetting.index);

                //未选择本地背景时保留之前的本地背景
                if (TextUtils.isEmpty(chatBgSetting.localBg) && preSetting!=null &&!TextUtils.isEmpty(preSetting.localBg)){
                    // For example, previous {index:-1, localBg:"/x.jpg"} and new {index:2,
                    // localBg:null} are stored as {index:2, localBg:"/x.jpg"}, so the local image
                    // stays offered in the picker. When neither value has a path, org.json's put
                    // with null removes the key, and a later read leaves localBg null.
                    jsonObject.put("localBg",preSetting.localBg);
                }
                else
                    jsonObject.put("localBg",chatBgSetting.localBg);

            WKSharedPreferencesUtil.getInstance().putSP(getSPKey(channelID, channelType),jsonObject.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 获得背景资源id
     */
    public static int getChatBgResId(int index){
        // -1 means no bundled drawable, which covers indexes 0 and -1 and any value outside 1..6.
        int chatBgResId=-1;

        switch (index){
            case 1:
                chatBgResId = R.mipmap.chat_bg_1;
                break;
            case 2:
                chatBgResId = R.mipmap.chat_bg_2;
                break;
            case 3:
                chatBgResId = R.mipmap.chat_bg_3;
                break;
            case 4:
                chatBgResId = R.mipmap.ic_chat_bg;
                break;
            case 5:
                chatBgResId = R.mipmap.chat_bg_5;
                break;
            case 6:
                chatBgResId = R.mipmap.chat_bg_6;
                break;
            default:
                break;
        }
        return chatBgResId;
    }

    /**
     * 获得所有配置信息，当前配置的选中
     */
    public static  List<ChatBgSetting> getChannelSettingsData(String channelID, byte channelType){
        // The list order is the local image entry (only if a path is stored and the file exists),
        // then the default, then bundled 1..COUNT.
        List<ChatBgSetting> data = new ArrayList<>();
       ChatBgSetting setted =  getChatBgSetting(channelID,channelType);
        try {
            ChatBgSetting defaultSetting = new ChatBgSetting();
            // When the stored text could not be parsed, the result is 7 items with the default
            // entry selected.
            if (setted==null){
                defaultSetting.selected=true;
            data.add(defaultSetting);
            for (int i=1;i<=COUNT;i++){
                ChatBgSetting g = new ChatBgSetting(i);
                data.add(g);
            }
            }
            else {
                if (!TextUtils.isEmpty(setted.localBg)){
                    File file = new File(setted.localBg);
                    if (file.exists()){
                        // The entry carries the path so that binding and preview can load the
                        // file.
                        ChatBgSetting fileSetting = new ChatBgSetting(-1);
                        fileSetting.localBg=setted.localBg;
                        if (setted.index==-1){
                            fileSetting.selected=true;
                        }

                        data.add(fileSetting);
                    }
                }


                // For example, stored {index:3, localBg:"/x.jpg"} with the file present gives 8
                // items, with only bundled 3 selected. If index is -1 but the file is gone, no
                // entry is selected.
                if (setted.index==0){
                    defaultSetting.selected=true;
                }
                data.add(defaultSetting);

                for (int i=1;i<=COUNT;i++){
                    ChatBgSetting g = new ChatBgSetting(i);
                    if (setted.index==i){
                        g.selected=true;
                    }

                    data.add(g);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return  data;
    }
}
