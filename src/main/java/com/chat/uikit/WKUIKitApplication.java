package com.chat.uikit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.chat.base.config.WKConfig;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.webview.RongYanShortDramaLinks;
import com.chat.base.endpoint.entity.ChatViewMenu;
import com.chat.base.endpoint.entity.ChooseChatMenu;
import com.chat.base.endpoint.entity.ChooseContactsMenu;
import com.chat.base.endpoint.entity.LoginMenu;
import com.chat.base.msgitem.WKChatBaseProvider;
import com.chat.base.msgitem.WKChatIteMsgFromType;
import com.chat.base.msgitem.WKMsgItemViewManager;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.chat.ChooseChatActivity;
import com.chat.uikit.chat.ChooseContactsActivity;
import com.chat.uikit.chat.manager.ChatAttachmentUploadHook;
import com.chat.uikit.chat.msgmodel.GGVideoCallContent;
import com.chat.uikit.chat.provider.GGVideoCallProvider;
import com.chat.uikit.chat.provider.WKGifProvider;
import com.chat.uikit.chat.provider.WKTextProvider;
import com.chat.uikit.db.ConversationDB;
import com.chat.uikit.message.MsgModel;
import com.chat.uikit.message.pinned.PinnedModel;
import com.chat.uikit.user.collection.CollectionModel;
import com.chat.base.msg.model.WKGifContent;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKMsg;

/**
 * The uikit module's wiring, run once by the app's Application: the chat rows and their contents, the
 * landing after login, and the endpoints other modules call to open or pick chats.
 */
public class WKUIKitApplication {
    private static final class Holder {
        private static final WKUIKitApplication INSTANCE = new WKUIKitApplication();
    }

    public static WKUIKitApplication getInstance() {
        return Holder.INSTANCE;
    }

    private Context context;
    private volatile int unreadCount;

    private WKUIKitApplication() {
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        WKIM.getInstance().getMsgManager().registerContentMsg(GGVideoCallContent.class);
        WKIM.getInstance().getMsgManager().registerContentMsg(WKGifContent.class);
        WKMsgItemViewManager.getInstance().addChatItemViewProvider(1, new WKTextProvider());
        WKMsgItemViewManager.getInstance().addChatItemViewProvider(2, new com.chat.uikit.chat.provider.WKImageProvider());
        WKMsgItemViewManager.getInstance().addChatItemViewProvider(3, new WKGifProvider());
        WKMsgItemViewManager.getInstance().addChatItemViewProvider(9989, new GGVideoCallProvider());
        WKMsgItemViewManager.getInstance().addChatItemViewProvider(13, new com.chat.uikit.chat.provider.WKCustomStickerProvider());
        com.chat.uikit.chat.sticker.StickerManager.getInstance().init();
        ChatAttachmentUploadHook.register();
        WKIM.getInstance().getChannelManager().addOnGetChannelInfoListener(MsgModel.getInstance()::fetchChannel);
        com.chat.uikit.user.UserEntries.register(this.context);
        com.chat.uikit.user.security.ScreenLockPwdActivity.watch((android.app.Application) this.context);

        EndpointManager endpoints = EndpointManager.getInstance();
        // After a login the login screens run every "login_menus" entry: this one opens the main screen.
        endpoints.setMethod("uikit_login_menu", "login_menus", object -> new LoginMenu(() ->
                this.context.startActivity(new Intent(this.context, TabActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK))));
        endpoints.setMethod("chat_show_chat_view", object -> {
            if (object instanceof ChatViewMenu) {
                ChatViewMenu menu = (ChatViewMenu) object;
                Context from = menu.activity == null ? this.context : menu.activity;
                Intent intent = new Intent(from, ChatActivity.class)
                        .putExtra("channelID", menu.channelID)
                        .putExtra("channelType", menu.channelType);
                if (menu.isNewTask || !(from instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                from.startActivity(intent);
            }
            return null;
        });
        endpoints.setMethod("choose_contacts", object -> {
            if (object instanceof ChooseContactsMenu) ChooseContactsActivity.start(this.context, (ChooseContactsMenu) object);
            return null;
        });
        endpoints.setMethod("chat_show_choose_chat", object -> {
            if (object instanceof ChooseChatMenu) ChooseChatActivity.start(this.context, (ChooseChatMenu) object);
            return null;
        });
        // The feed tab reports the newest feed item the user has seen.
        endpoints.setMethod("feed_latest_seen", object -> {
            if (object instanceof Long) {
                WKSharedPreferencesUtil.getInstance().putSP("feed_latest_seen_" + WKConfig.getInstance().getUid(),
                        String.valueOf(object));
            }
            return null;
        });
        // A shared drama link is kept for the short-drama tab, which opens the episode once its page is ready.
        endpoints.setMethod(RongYanShortDramaLinks.OPEN_ENDPOINT, object -> {
            if (!(object instanceof String) || RongYanShortDramaLinks.destination((String) object) == null) return false;
            WKSharedPreferencesUtil.getInstance().putSP(RongYanShortDramaLinks.PENDING_KEY, (String) object);
            this.context.startActivity(new Intent(this.context, TabActivity.class).putExtra("short_drama", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            return true;
        });
        // A group message's popup pins it (unpins it when pinned); the chat's pin bar then shows the change.
        endpoints.setMethod("chat_group_pinned_action", object -> {
            WKMsg msg = (WKMsg) object;
            PinnedModel.getInstance().onGroupPinnedAction(msg.channelID, msg.channelType, msg.messageID, msg.messageSeq, (code, text) -> {
                if (code == 200) endpoints.invoke("chat_group_pinned_update_notify", null);
                else WKToastUtils.getInstance().showToast(text);
            });
            return null;
        });
        // A message's popup collects it under its sender, with the encoded content that the collections list decodes.
        endpoints.setMethod("msg_collect", object -> {
            WKMsg msg = (WKMsg) object;
            CollectionModel.getInstance().collectionsAdd(msg.fromUID, WKChannelType.PERSONAL, msg.type, msg.messageID,
                    WKChatBaseProvider.getFromType(msg) == WKChatIteMsgFromType.SEND ? WKConfig.getInstance().getUserInfo().name
                            : WKChatBaseProvider.senderName(msg.fromUID), msg.fromUID,
                    WKIM.getInstance().getMsgManager().encode(msg.baseContentMsgModel).toString(),
                    (code, text) -> WKToastUtils.getInstance().showToast(code == 200 ? "已收藏" : text));
            return null;
        });
        endpoints.setMethod("group_voice_room_ended", object -> {
            if (object instanceof String) GGVideoCallContent.markGroupRoomEnded((String) object);
            return null;
        });
    }

    /** Unread messages over all chats, as last counted by refreshUnread. */
    public int getUnreadCount() {
        return unreadCount;
    }

    /** Counts the unread messages of every chat again. */
    public int refreshUnread() {
        int total = 0;
        for (ConversationDB.Conversation conversation : ConversationDB.getInstance().queryAll()) {
            total += conversation.unreadCount;
        }
        unreadCount = total;
        return total;
    }

    /** Ends the session (from: 0 when the user leaves or the account is gone) and starts the app again at its launcher, which goes to login. */
    public void exitLogin(int from) {
        com.chat.push.HonorPushRegistration.cancel();
        WKIM.getInstance().getConnectionManager().disconnect();
        WKConfig.getInstance().clearSession();
        unreadCount = 0;
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }
}
