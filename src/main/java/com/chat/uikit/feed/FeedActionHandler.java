/*
 * Offers per-item actions for a feed entry through a dialog: forward to chats, share as text
 * through another app, save to the in-app collection, and save video or images. Each action
 * rebuilds a text snapshot of the item before acting. Every entry point and callback checks
 * current(), which ties the work to the session generation captured at construction and to the
 * activity still being alive. Callbacks that arrive after a session change, or after close(), are
 * therefore dropped. The closed and collectionBusy fields are shared state changed by close() and
 * favorite().
 */
package com.chat.uikit.feed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChatChooseContacts;
import com.chat.base.endpoint.entity.ChooseChatMenu;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.social.SocialVideoCard;
import com.chat.uikit.user.collection.CollectionModel;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKSendOptions;
import com.lorvevan.wukongim.msgmodel.WKTextContent;

import java.util.ArrayList;
import java.util.List;

public final class FeedActionHandler {
    private final Activity activity;
    /**
     * Session generation at construction time; current() rejects any other generation, so a
     * handler never acts in a later session.
     */
    private final long ownerGeneration;
    private final FeedMediaSaver mediaSaver;
    private boolean closed;
    private boolean collectionBusy;
    public FeedActionHandler(Activity activity){this.activity=activity;this.ownerGeneration=WKConfig.getInstance().getSessionGeneration();this.mediaSaver=new FeedMediaSaver(activity);}
    public void showMore(FeedItem item){
        if(!current(ownerGeneration)) return;
        List<String> actions=new ArrayList<>();
        actions.add("转发给好友或群");actions.add("分享到微信");actions.add("收藏到App");
        // Save options are added only while the media is not expired; the first three labels are
        // always offered.
        boolean live=!SocialVideoCard.expired(item.media_status,item.media_expires_at);
        if(live&&item.video_url!=null&&!item.video_url.isEmpty()) actions.add("保存视频到手机");
        if(live&&item.imgs!=null&&!item.imgs.isEmpty()) actions.add("保存图片到手机");
        // Dispatch compares the chosen label rather than the index because the list length varies;
        // any label past the first four falls through to image saving.
        new AlertDialog.Builder(activity).setTitle("快讯操作").setItems(actions.toArray(new String[0]),(d,which)->{String action=actions.get(which);if("转发给好友或群".equals(action)) forward(item);else if("分享到微信".equals(action)) shareWeChat(item);else if("收藏到App".equals(action)) favorite(item);else if("保存视频到手机".equals(action)) mediaSaver.save(item,item.video_url,true);else showImageChoices(item);}).show();
    }
    /**
     * Labels are 1-based for display, so choosing the first entry (which 0) saves imgs.get(0),
     * with the video flag set to false.
     */
    private void showImageChoices(FeedItem item){if(item.imgs==null||item.imgs.isEmpty())return;String[] labels=new String[item.imgs.size()];for(int i=0;i<labels.length;i++)labels[i]="图片 "+(i+1);new AlertDialog.Builder(activity).setTitle("选择要保存的图片").setItems(labels,(d,which)->mediaSaver.save(item,item.imgs.get(which),false)).show();}
    public void forward(FeedItem item){
        // completed guards against the chooser calling back more than once; the generation read
        // here is checked again inside the callback.
        long generation=WKConfig.getInstance().getSessionGeneration();if(!current(generation))return;String text=snapshot(item);boolean[] completed={false};
        // Each chosen channel gets its own text message carrying that channel's receipt setting; a
        // RuntimeException partway through can leave earlier channels already sent, hence the
        // toast asking the user to check chat history.
        EndpointManager.getInstance().invoke("chat_show_choose_chat",new ChooseChatMenu(new ChatChooseContacts(channels->{if(completed[0]||!current(generation))return;completed[0]=true;if(channels==null||channels.isEmpty())return;try{for(WKChannel channel:channels){WKTextContent content=new WKTextContent(text);WKSendOptions options=new WKSendOptions();options.setting.receipt=channel.receipt;WKIM.getInstance().getMsgManager().sendWithOptions(content,channel,options);}WKToastUtils.getInstance().showToastNormal("已提交转发");}catch(RuntimeException ignored){WKToastUtils.getInstance().showToastFail("转发未完成，请检查聊天记录");}}),new WKTextContent(text)));
    }
    public void favorite(FeedItem item){
        // collectionBusy blocks a second favorite until the callback runs; the callback clears it
        // before the generation check, so even a stale callback unlocks it.
        long generation=WKConfig.getInstance().getSessionGeneration();if(collectionBusy||!current(generation))return;collectionBusy=true;WKTextContent content=new WKTextContent(snapshot(item));
        // Only code 200 counts as success; any other code shows the retry toast.
        CollectionModel.getInstance().collectionsAdd(WKConfig.getInstance().getUid(),WKChannelType.PERSONAL,content.type,FeedSharePayload.key(item),"官方助手","",content.encodeMsg().toString(),(code,msg)->{collectionBusy=false;if(!current(generation))return;WKToastUtils.getInstance().showToast(code==200?"已收藏到App":"收藏失败，请重试");});
    }
    public void shareWeChat(FeedItem item){
        // The intent is pinned to a single package; if nothing handles it,
        // ActivityNotFoundException becomes a failure toast instead of a crash.
        long generation=WKConfig.getInstance().getSessionGeneration();if(!current(generation))return;Intent intent=new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.tencent.mm");intent.putExtra(Intent.EXTRA_TEXT,snapshot(item));try{activity.startActivity(intent);}catch(ActivityNotFoundException e){WKToastUtils.getInstance().showToastFail("未安装微信，无法分享");}
    }
    /**
     * Built with the current time in epoch seconds; if either placeholder marker appears in the
     * text, the user is warned, but the text is still returned and used.
     */
    private String snapshot(FeedItem item){String text=FeedSharePayload.text(item,WKApiConfig::getShowUrl,FeedMediaPolicy::allowed,System.currentTimeMillis()/1000L);if(text.contains("链接不可分享")||text.contains("媒体已过期"))WKToastUtils.getInstance().showToastNormal("部分链接不可分享，完整正文仍会保留；可在App查看原快讯");return text;}
    /**
     * True only when the handler is not closed, the generation matches both the owner's and the
     * live one, the activity is alive, and a non-empty uid is present.
     */
    private boolean current(long generation){String uid=WKConfig.getInstance().getUid();return !closed&&generation==ownerGeneration&&!activity.isFinishing()&&!activity.isDestroyed()&&uid!=null&&!uid.isEmpty()&&generation==WKConfig.getInstance().getSessionGeneration();}
    /**
     * Unlike current(), this ignores the activity's state and the uid.
     */
    public boolean isClosed(){return closed||ownerGeneration!=WKConfig.getInstance().getSessionGeneration();}
    /**
     * Cancels any in-flight save; from then on current() fails, so every later action returns at
     * once.
     */
    public void close(){closed=true;mediaSaver.cancelQuietly();}
}
