/*
 * Binds each saved item in the collection list to a row layout chosen by its numeric type. Every
 * row gets the author's avatar, name and time, then content taken from the item's JSON payload.
 * Text and note rows show the content string. Image and video rows load a picture through Glide
 * when a URL is present. Audio rows show a duration, and file rows show the name, the formatted
 * size and a type icon. Each row also gets a long-press popup with forward, convert-to-note and
 * delete entries; convert and delete are handed to the listener set through addListener.
 */
package com.chat.uikit.user.collection;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.telrenix.im.file.BindUtils;
import cn.telrenix.im.file.FileSizeFormatter;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.config.WKApiConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChatChooseContacts;
import com.chat.base.endpoint.entity.ChooseChatMenu;
import com.chat.base.entity.PopupMenuItem;
import com.chat.base.glide.GlideUtils;
import com.chat.base.ui.components.AvatarView;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKFileUtils;
import com.chat.uikit.R;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsgSetting;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CollectionAdapter extends BaseMultiItemQuickAdapter<CollectionEntity, BaseViewHolder> {
    private Context context;

    /**
     * Registers one row layout per collection type, so each item's type chooses which view holder
     * layout convert receives.
     */
    CollectionAdapter() {
        // 1 文本, 9 笔记, 2 图片, 5 视频, 4 语音, 8 文件
        addItemType(CollectionFragment.TYPE_TEXT, R.layout.item_collection_txt_layout);
        // Notes reuse the text layout, so the shared text case below can fill tvTxtContent for
        // both types.
        addItemType(CollectionFragment.TYPE_NOTE, R.layout.item_collection_txt_layout);
        addItemType(CollectionFragment.TYPE_IMG, R.layout.item_collection_img_layout);
        addItemType(CollectionFragment.TYPE_VIDEO, R.layout.item_collection_video_layout);
        addItemType(CollectionFragment.TYPE_AUDIO, R.layout.item_collection_audio_layout);
        addItemType(CollectionFragment.TYPE_FILE, R.layout.item_collection_file_layout);
    }

    /**
     * Keeps only one listener, and a later call replaces the earlier one. The menu lambdas read
     * the field when they are clicked, so a listener set after rows are bound still receives their
     * clicks.
     */
    public void addListener(ICollectionClick listener) {
        this.listener = listener;
    }

    private ICollectionClick listener;

    @Override
    protected void convert(BaseViewHolder holder, CollectionEntity collectionEntity) {
        // Cached on every bind because the convert-to-note label below reads the field rather than
        // calling getContext.
        this.context = getContext();
        // Any other exception here is only logged. Bad payload JSON and a non-numeric fileSize
        // are handled below. After any other exception, the rest of the row's binding, including
        // its long-press menu, is skipped.
        try {
            AvatarView avatarView = holder.findView(R.id.avatarView);
            avatarView.setSize(25, 12);
            avatarView.showAvatar(collectionEntity.channel_id, collectionEntity.channel_type);
            holder.setText(R.id.tvName, collectionEntity.author_name);
            holder.setText(R.id.tvTime, collectionEntity.created_at);
            JSONObject jsonObject;
            // If the payload fails to parse, an empty object is used instead, so every optString
            // below returns "" and the row shows blank content rather than skipping the menu.
            try {
                jsonObject = new JSONObject(collectionEntity.payload);
            } catch (Exception e) {
                jsonObject = new JSONObject();
            }
            // A type that matches no case binds only the header fields and the long-press menu.
            switch (collectionEntity.type) {
                case CollectionFragment.TYPE_TEXT:
                case CollectionFragment.TYPE_NOTE:
                    holder.setText(R.id.tvTxtContent, jsonObject.optString("content"));
                    break;
                case CollectionFragment.TYPE_IMG:
                    String url = jsonObject.optString("url");
                    ImageView imageView = holder.findView(R.id.ivContent);
                    // The image is requested only for a non-empty url, and the stored path is
                    // turned into a display address through getShowUrl.
                    if (!TextUtils.isEmpty(url)) {
                        GlideUtils.getInstance().showImg(getContext(), WKApiConfig.getShowUrl(url), imageView);
                    }
                    break;
                case CollectionFragment.TYPE_AUDIO:
                    // For example, a timeTrad of "12" shows "12 S", and a missing key shows " S".
                    holder.setText(R.id.tvAudioDuration, String.format("%s S", jsonObject.optString("timeTrad")));
                    break;
                case CollectionFragment.TYPE_VIDEO:
                    String coverUrl = jsonObject.optString("cover");
                    ImageView coverView = holder.findView(R.id.imageView);
                    if (!TextUtils.isEmpty(coverUrl)) {
                        GlideUtils.getInstance().showImg(getContext(), WKApiConfig.getShowUrl(coverUrl), coverView);
                    }
                    break;
                case CollectionFragment.TYPE_FILE:
                    String fileName = jsonObject.optString("fileName");
                    String fileSize = jsonObject.optString("fileSize");
                    // For example, "2048" parses to 2048. An empty or non-numeric value leaves the
                    // size text empty.
                    try {
                        long size = Long.valueOf(fileSize);
                        holder.setText(R.id.tvFileSize, FileSizeFormatter.formatFileSize(getContext(), size));
                    } catch (NumberFormatException e) {
                        holder.setText(R.id.tvFileSize, "");
                    }
                    holder.setText(R.id.tvFileName, fileName);
                    // The icon comes from the extension in the file name, not from any type field
                    // in the payload.
                    String fileType = WKFileUtils.getInstance().getFileTypeFromName(fileName);
                    FrameLayout fryFileType = holder.findView(R.id.fryFileType);
                    ImageView ivFileType = holder.findView(R.id.ivFileType);
                    BindUtils.Companion.bindFileTypeView(fileType, fryFileType, ivFileType);
                    break;
            }
            LinearLayout rootView = holder.findView(R.id.itemRoot);
            List<PopupMenuItem> list = new ArrayList<>();
            // The menu is built from the raw payload. If the message manager cannot turn it into
            // content, the forward entry is left out, but delete is still offered.
            WKMessageContent contentModel = WKIM.getInstance().getMsgManager().getMsgContentModel(collectionEntity.payload);
            if (contentModel != null) {
                // Mention data is cleared on this instance before forwarding, so copies sent to
                // other chats carry no @all flag or mention targets.
                contentModel.mentionAll = 0;
                contentModel.mentionInfo = null;
                ChooseChatMenu chooseChatMenu = new ChooseChatMenu(new ChatChooseContacts(new ChatChooseContacts.IChoose() {
                    @Override
                    public void onResult(List<WKChannel> list) {
                        if (list != null && !list.isEmpty()) {
                            // The same content object is sent once per chosen channel. Each send
                            // uses a new setting that copies that channel's receipt flag.
                            for (int i = 0; i < list.size(); i++) {
                                WKChannel mChannel = list.get(i);
                                WKMsgSetting setting = new WKMsgSetting();
                                setting.receipt = mChannel.receipt;
                                WKIM.getInstance().getMsgManager().sendMessage(contentModel, setting, mChannel.channelID, mChannel.channelType);
                            }
                        }
                    }
                }), contentModel);
                // Forwarding opens the chat picker through the "chat_show_choose_chat" endpoint.
                // The picker's onResult callback above then does the sending.
                list.add(new PopupMenuItem(getContext().getString(R.string.base_forward), R.mipmap.msg_forward, () -> EndpointManager.getInstance().invoke("chat_show_choose_chat", chooseChatMenu)));
            }
            if (collectionEntity.type == CollectionFragment.TYPE_TEXT) {
                list.add(new PopupMenuItem(context.getString(R.string.convert_to_note_edit), R.mipmap.msg_forward, () -> {
                    if (listener != null) {
                        listener.onConvertToNoteClick(collectionEntity);
                    }
                }));
            }
            list.add(new PopupMenuItem(getContext().getString(R.string.base_delete), R.mipmap.msg_delete, () -> {
                if (listener != null) {
                    listener.onDelClick(collectionEntity);
                }
            }));
            // The menu list is rebuilt on every bind, so the popup always matches the entity
            // currently shown in this recycled row.
            WKDialogUtils.getInstance().setViewLongClickPopup(rootView, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Callbacks for the row actions that the adapter does not handle itself.
     */
    public interface ICollectionClick {
        void onDelClick(CollectionEntity collectionEntity);

        void onConvertToNoteClick(CollectionEntity collectionEntity);

    }
}
