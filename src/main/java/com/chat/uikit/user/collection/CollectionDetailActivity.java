/*
 * Shows one saved item in full. The item is read from the "entity" extra in initPresenter, and the
 * title and views then draw on it. initView parses the JSON payload and makes visible only the
 * section for the item's type: text or note (with clickable links for feed items), image, voice
 * with playback, video, or file. The toolbar button, and a long press on the image, open
 * showPopDialog, a bottom sheet whose entries depend on the type and payload. Voice playback goes
 * through the shared WKPlayVoiceUtils instance, so onDestroy stops it and removes this screen's
 * listener. onDestroy also closes the feed link binder.
 */
package com.chat.uikit.user.collection;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telrenix.im.file.BindUtils;
import cn.telrenix.im.file.FileDetailActivity;
import cn.telrenix.im.file.FileSizeFormatter;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConstants;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChatChooseContacts;
import com.chat.base.endpoint.entity.ChooseChatMenu;
import com.chat.base.endpoint.entity.PlayVideoMenu;
import com.chat.base.entity.BottomSheetItem;
import com.chat.base.glide.GlideUtils;
import com.chat.base.net.ICommonListener;
import com.chat.base.net.ud.WKDownloader;
import com.chat.base.net.ud.WKProgressManager;
import com.chat.base.ui.Theme;
import com.chat.base.utils.ImageUtils;
import com.chat.base.utils.WKCommonUtils;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKFileUtils;
import com.chat.base.utils.WKLogUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActCollectionDetailLayoutBinding;
import com.chat.uikit.feed.FeedCollectionLinks;
import com.chat.uikit.view.WKPlayVoiceUtils;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsgSetting;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CollectionDetailActivity extends WKBaseActivity<ActCollectionDetailLayoutBinding> {

    /**
     * Assigned in initPresenter and read by every other method here. Converting to a note changes
     * its type in place before the entity is passed on.
     */
    private CollectionEntity collectionEntity;
    @Override
    protected ActCollectionDetailLayoutBinding getViewBinding() {
        return ActCollectionDetailLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        // Reads collectionEntity, so it needs initPresenter to have assigned it first. Notes get
        // the note title and every other type gets the detail title.
        if (collectionEntity.type == CollectionFragment.TYPE_NOTE) {
            titleTv.setText(getString(R.string.note_title));
        } else {
            titleTv.setText(R.string.collection_detail_title);
        }
    }

    @Override
    protected int getRightIvResourceId(ImageView imageView) {
        return R.mipmap.ic_ab_other;
    }

    @Override
    protected void rightLayoutClick() {
        showPopDialog();
    }

    @Override
    protected void initPresenter() {
        // Expects a Serializable CollectionEntity under "entity". NoteEditActivity is started
        // below with the same key.
        collectionEntity = (CollectionEntity) getIntent().getSerializableExtra("entity");
    }

    /**
     * Created only for feed text items and closed in onDestroy.
     */
    private FeedCollectionLinks feedLinks;

    @Override
    protected void initView() {
        wkVBinding.avatarView.setSize(42, 20);
        wkVBinding.avatarView.showAvatar(collectionEntity.channel_id, collectionEntity.channel_type);
        wkVBinding.tvName.setText(collectionEntity.author_name);
        // The creation time is inserted into the collect_by_time string rather than shown raw as
        // in the list row.
        wkVBinding.tvTime.setText(getString(R.string.collect_by_time, collectionEntity.created_at));
        // A parse failure or non-numeric fileSize is only logged. It leaves the rest of that type's
        // section unbound, including its click listeners.
        try {
            // Unlike the list adapter, a bad payload here throws and skips the whole switch, so no
            // section is made visible.
            JSONObject jsonObject = new JSONObject(collectionEntity.payload);
            switch (collectionEntity.type) {
                case CollectionFragment.TYPE_TEXT:
                case CollectionFragment.TYPE_NOTE:
                    wkVBinding.tvDetail.setVisibility(View.VISIBLE);
                    wkVBinding.tvDetail.setText(jsonObject.optString("content"));
                    // feed 收藏: 为内容绑定可点击的链接
                    if (collectionEntity.unique_key != null && collectionEntity.unique_key.matches("feed_[1-9][0-9]*")) {
                        feedLinks = new FeedCollectionLinks(this);
                        feedLinks.bind(wkVBinding.tvDetail, jsonObject.optString("content"));
                    }
                    break;
                case CollectionFragment.TYPE_IMG:
                    wkVBinding.ivDetail.setVisibility(View.VISIBLE);
                    String url = jsonObject.optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        GlideUtils.getInstance().showImg(CollectionDetailActivity.this, WKApiConfig.getShowUrl(url), wkVBinding.ivDetail);
                    }
                    // A long press on the image opens the same sheet as the toolbar button, which
                    // includes the save-image entry.
                    wkVBinding.ivDetail.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showPopDialog();
                            return true;
                        }
                    });
                    break;
                case CollectionFragment.TYPE_AUDIO:
                    WKLogUtils.d("dev ---TYPE_AUDIO- " + collectionEntity);
                    wkVBinding.llyVoiceDetail.setVisibility(View.VISIBLE);
                    wkVBinding.playBtn.setProgressColor(Theme.colorAccount);
                    // Starts in the play state; the play listener below switches between play and
                    // pause as progress arrives.
                    wkVBinding.playBtn.setPlay();
                    wkVBinding.voiceTimeTv.setText(String.format("%s S", jsonObject.optString("timeTrad")));
                    String waveform = jsonObject.optString("waveform");
                    // The base64 waveform string from the payload is decoded to raw bytes for the
                    // waveform view.
                    byte[] bytes = WKCommonUtils.getInstance().base64Decode(waveform);
                    wkVBinding.voiceWaveform.setWaveform(bytes);
                    wkVBinding.playBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // isPlaying asks the shared player, so a tap while any voice is
                            // playing stops it instead of starting this one.
                            if (WKPlayVoiceUtils.getInstance().isPlaying()) {
                                WKPlayVoiceUtils.getInstance().stopPlay();
                                WKLogUtils.d("dev ---isPlaying- ");
                            } else {
                                try {
                                    // A stored localPath is used only when that file still exists.
                                    // It is kept in the filePath field, so later taps skip the
                                    // lookup.
                                    if (jsonObject.has("localPath")) {
                                        String local = jsonObject.optString("localPath");
                                        File file = new File(local);
                                        if (file.exists()) {
                                            filePath = file.getAbsolutePath();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                String url = jsonObject.optString("url");
                                // With no usable local file, playback looks in a per-channel cache
                                // directory. For example, channel_type 2 and channel_id "g1" give
                                // voiceDir + "2/g1/" plus the name taken from the url.
                                if (TextUtils.isEmpty(filePath)) {
                                    String fileDir = WKConstants.voiceDir + collectionEntity.channel_type + "/" + collectionEntity.channel_id + "/";
                                    WKFileUtils.getInstance().createFileDir(fileDir);
                                    // This local filePath shadows the field, so the cache path is
                                    // not remembered; each tap checks the cache again.
                                    String filePath = fileDir + WKFileUtils.getInstance().getName(url);
                                    File file = new File(filePath);
                                    if (file.exists()) {
                                        filePath = file.getAbsolutePath();
                                        wkVBinding.playBtn.setPlay();
                                        WKPlayVoiceUtils.getInstance().playVoice(filePath, url);
                                    } else {
                                        // The button shows loading from 0 while the file downloads
                                        // into the cache path. Progress updates the loading state.
                                        // Success plays the returned path only if it is non-empty,
                                        // and failure restores the play icon and shows the
                                        // message.
                                        wkVBinding.playBtn.enableLoading(0);
                                        WKDownloader.Companion.getInstance().download(WKApiConfig.getShowUrl(url), filePath, new WKProgressManager.IProgress() {
                                            @Override
                                            public void onProgress(Object tag, int progress) {
                                                wkVBinding.playBtn.enableLoading(progress);
                                            }

                                            @Override
                                            public void onSuccess(Object tag, String path) {
                                                if (!TextUtils.isEmpty(path)) {
                                                    wkVBinding.playBtn.setPlay();
                                                    WKPlayVoiceUtils.getInstance().playVoice(path, url);
                                                }
                                            }

                                            @Override
                                            public void onFail(Object tag, String msg) {
                                                wkVBinding.playBtn.setPlay();
                                                WKToastUtils.getInstance().showToast(msg);
                                            }
                                        });
                                    }
                                } else {
                                    wkVBinding.playBtn.setPlay();
                                    WKPlayVoiceUtils.getInstance().playVoice(filePath, url);
                                }
                            }
                        }
                    });
                    // Progress moves the waveform and shows the pause icon, while completion and
                    // stop both reset the waveform to 0 and show play. The listener is kept in a
                    // field so onDestroy can remove it from the shared player.
                    listener = new WKPlayVoiceUtils.IPlayListener() {
                        @Override
                        public void onCompletion(String key) {
                            wkVBinding.voiceWaveform.setProgress(0);
                            wkVBinding.playBtn.setPlay();
                        }

                        @Override
                        public void onProgress(String key, float pg) {
                            wkVBinding.voiceWaveform.setProgress(pg);
                            wkVBinding.playBtn.setPause();
                        }

                        @Override
                        public void onStop(String key) {
                            wkVBinding.voiceWaveform.setProgress(0);
                            wkVBinding.playBtn.setPlay();
                        }
                    };
                    WKPlayVoiceUtils.getInstance().setPlayListener(listener);
                    break;
                case CollectionFragment.TYPE_VIDEO:
                    wkVBinding.fryVideoDetail.setVisibility(View.VISIBLE);
                    String coverUrl = jsonObject.optString("cover");
                    if (!TextUtils.isEmpty(coverUrl)) {
                        GlideUtils.getInstance().showImg(CollectionDetailActivity.this, WKApiConfig.getShowUrl(coverUrl), wkVBinding.imageCover);
                    }
                    wkVBinding.playIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A local file that still exists is preferred. Otherwise the remote
                            // url is passed through getShowUrl, so the player receives either a
                            // file path or a display address.
                            String videoFilePath = "";
                            try {
                                if (jsonObject.has("localPath")) {
                                    String local = jsonObject.optString("localPath");
                                    File file = new File(local);
                                    if (file.exists()) {
                                        videoFilePath = file.getAbsolutePath();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (TextUtils.isEmpty(videoFilePath)) {
                                String url = jsonObject.optString("url");
                                videoFilePath = WKApiConfig.getShowUrl(url);
                            }
                            PlayVideoMenu playVideoMenu = new PlayVideoMenu(CollectionDetailActivity.this, wkVBinding.playIv, "视频", videoFilePath, coverUrl);
                            // The item's unique_key is passed as the message id to the
                            // "play_video" endpoint.
                            playVideoMenu.messageId = collectionEntity.unique_key;
                            EndpointManager.getInstance().invoke("play_video", playVideoMenu);
                        }
                    });
                    break;
                case CollectionFragment.TYPE_FILE:
                    wkVBinding.llyFileCollectionDetail.setVisibility(View.VISIBLE);
                    String fileName = jsonObject.optString("fileName");
                    String fileSize = jsonObject.optString("fileSize");
                    // An empty fileSize reads as 0. A non-numeric one throws before the tap handler
                    // is attached.
                    long size = TextUtils.isEmpty(fileSize) ? 0 : Long.valueOf(fileSize);
                    // Shows the file size in a readable form; for example, an empty fileSize
                    // appears as 0 formatted.
                    wkVBinding.tvFileSize.setText(FileSizeFormatter.formatFileSize(this, size));
                    wkVBinding.tvFileName.setText(fileName);
                    String fileType = WKFileUtils.getInstance().getFileTypeFromName(fileName);
                    BindUtils.Companion.bindFileTypeView(fileType, wkVBinding.fryFileType, wkVBinding.ivFileType);
                    wkVBinding.llyFileCollectionDetail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The file screen receives the payload's raw strings: name, size, url,
                            // and localPath (or "" when the key is absent). The localPath is
                            // passed even when that file no longer exists.
                            Intent intent = new Intent(CollectionDetailActivity.this, FileDetailActivity.class);
                            intent.putExtra("fileName", jsonObject.optString("fileName"));
                            intent.putExtra("fileSize", jsonObject.optString("fileSize"));
                            String localPath = "";
                            if (jsonObject.has("localPath")) {
                                localPath = jsonObject.optString("localPath");
                            }
                            intent.putExtra("localPath", localPath);
                            intent.putExtra("url", jsonObject.optString("url"));
                            startActivity(intent);
                        }
                    });
                    break;
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Set only by the voice tap handler, from a localPath whose file existed, and then reused by
     * later taps.
     */
    String filePath;

    /**
     * The voice play listener registered with the shared player, or null for types other than
     * audio.
     */
    WKPlayVoiceUtils.IPlayListener listener;

    @Override
    protected void onDestroy() {
        // Link resources are released before the base activity is destroyed. Playback is stopped
        // and the listener removed afterwards, so the shared player stops calling into this
        // screen's views.
        if (feedLinks != null) {
            feedLinks.close();
        }
        super.onDestroy();
        WKPlayVoiceUtils.getInstance().stopPlay();
        if (listener != null) {
            WKPlayVoiceUtils.getInstance().removeListener(listener);
        }
    }

    /**
     * Rebuilt on every call. Forward appears only when the payload converts to message content,
     * save image only for images, convert only for text, and delete always.
     */
    public void showPopDialog() {
        List<BottomSheetItem> list = new ArrayList<>();
        WKMessageContent contentModel = WKIM.getInstance().getMsgManager().getMsgContentModel(collectionEntity.payload);
        if (contentModel != null) {
            // Mention data is cleared so that forwarded copies carry no @all flag or mention
            // targets.
            contentModel.mentionAll = 0;
            contentModel.mentionInfo = null;
            ChooseChatMenu chooseChatMenu = new ChooseChatMenu(new ChatChooseContacts(new ChatChooseContacts.IChoose() {
                @Override
                public void onResult(List<WKChannel> list) {

                    if (list != null && !list.isEmpty()) {
                        // Sends the same content once to each chosen channel, with that channel's
                        // receipt flag.
                        for (int i = 0; i < list.size(); i++) {
                            WKChannel mChannel = list.get(i);
                            WKMsgSetting setting = new WKMsgSetting();
                            setting.receipt = mChannel.receipt;
                            WKIM.getInstance().getMsgManager().sendMessage(contentModel, setting, mChannel.channelID, mChannel.channelType);
                        }
                    }
                }
            }), contentModel);
            list.add(new BottomSheetItem(getString(R.string.base_forward), R.mipmap.msg_forward, () -> EndpointManager.getInstance().invoke("chat_show_choose_chat", chooseChatMenu)));
        }
        if (collectionEntity.type == CollectionFragment.TYPE_IMG) {
            list.add(new BottomSheetItem(getString(R.string.save_img), R.mipmap.msg_download, () -> {
                // Captures what the ImageView currently draws rather than fetching the original
                // file, then reports success with a toast.
                Bitmap bitmap = ImageUtils.getInstance().loadBitmapFromView(wkVBinding.ivDetail);
                ImageUtils.getInstance().saveBitmap(CollectionDetailActivity.this, bitmap, true, path -> showToast(R.string.saved_album));
            }));
        }

        if (collectionEntity.type == CollectionFragment.TYPE_TEXT) {
            list.add(new BottomSheetItem(getString(R.string.convert_to_note_edit), R.mipmap.msg_forward, () -> {
                // On code 200, "text_delete" is invoked while the entity still has TYPE_TEXT. Its
                // type is then switched to note before "note_refresh", and the updated entity
                // opens in NoteEditActivity while this screen closes. Any other code shows the
                // server message.
                CollectionModel.getInstance().collectionsConvert(collectionEntity.unique_key, (code, msg) -> {
                    if (200 == code) {
                        EndpointManager.getInstance().invoke("text_delete", collectionEntity);
                        collectionEntity.type = CollectionFragment.TYPE_NOTE;
                        EndpointManager.getInstance().invoke("note_refresh", collectionEntity);
                        Intent intent = new Intent(CollectionDetailActivity.this, NoteEditActivity.class);
                        intent.putExtra("entity", collectionEntity);
                        startActivity(intent);
                        finish();
                    } else {
                        WKToastUtils.getInstance().showToast(msg);
                    }
                });

            }));
        }
        list.add(new BottomSheetItem(getString(R.string.base_delete), R.mipmap.msg_delete, () -> {
            // On code 200, "collection_delete_finish" is invoked with the entity so other screens
            // can react, and the detail screen closes. Any other code only shows the message and
            // keeps the screen open.
            CollectionModel.getInstance().collectionsDel(collectionEntity.unique_key, new ICommonListener() {
                @Override
                public void onResult(int code, String msg) {
                    if (200 == code) {
                        EndpointManager.getInstance().invoke("collection_delete_finish", collectionEntity);
                        finish();
                    } else {
                        WKToastUtils.getInstance().showToast(msg);
                    }
                }
            });
        }));
        // The sheet is shown with an empty title and the entries collected above.
        WKDialogUtils.getInstance().showBottomSheet(this, "", false, list);
    }
}
