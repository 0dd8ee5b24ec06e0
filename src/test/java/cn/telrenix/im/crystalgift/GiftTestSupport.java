package cn.telrenix.im.crystalgift;

import static com.elvirex.im.local.TestSupport.await;
import static com.elvirex.im.local.TestSupport.find;
import static com.elvirex.im.local.TestSupport.idle;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.telrenix.im.crystalgift.service.CrystalGiftModel;

import com.alibaba.fastjson.JSONObject;
import com.chat.uikit.WKUIKitApplication;
import com.chat.uikit.chat.ChatActivity;
import com.elvirex.im.local.TestSupport;
import com.lorvevan.wukongim.WKIM;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import stub.server.Accounts;
import stub.server.BackendServer;

/** Accounts on the backend stand-in with gift settings, and the gift screens driven as a user would. */
public final class GiftTestSupport {
    static final String PWD = "246810";
    final BackendServer server;
    final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<ChatActivity>> chats = new ArrayList<>();

    GiftTestSupport() throws Exception {
        server = BackendServer.shared();
        WKUIKitApplication.getInstance().init(app);
        CrystalGiftApplication.getInstance().init(app);
    }

    /** A signed-in account with a pay password and, if asked, real-name verification and gold beans. */
    Accounts.Account account(boolean realName, String beans) {
        Accounts.Account a = TestSupport.account();
        a.setPayPassword(PWD);
        a.realNameVerified = realName;
        if (beans != null) server.gift.credit(a.uid, beans);
        return a;
    }

    ChatActivity chat(String channelId, byte channelType) {
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("channelID", channelId).putExtra("channelType", channelType));
        chats.add(chat);
        return chat.setup().get();
    }

    /** Closes the chat screens and the IM link, so that nothing of this test draws or listens in the next. */
    void close() {
        for (ActivityController<ChatActivity> chat : chats) chat.pause().stop().destroy();
        WKIM.getInstance().getConnectionManager().disconnect();
    }

    /** Taps the chat toolbar's gift entry and returns the composer it opens. */
    Dialog openComposer(ChatActivity chat) {
        ViewGroup toolbar = chat.findViewById(com.chat.uikit.R.id.chatToolbarLayout);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if ("wk_chat_tool_bar_crystal_gift".contentEquals(toolbar.getChildAt(i).getContentDescription())) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Enters the pay password in the confirmation that the send button opened and confirms. */
    void confirm(String pwd) {
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(confirm.getWindow().getDecorView(), EditText.class).setText(pwd);
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Sends through the model as the signed-in user; returns {code, detail}. */
    Object[] send(String channelId, int channelType, int type, String total, int count, String recipient) throws Exception {
        JSONObject request = new JSONObject();
        request.put("request_id", UUID.randomUUID().toString());
        request.put("channel_id", channelId);
        request.put("channel_type", channelType);
        request.put("envelope_type", type);
        request.put("total_quantity", total);
        request.put("count", count);
        request.put("recipient_uid", recipient);
        request.put("remark", "hi");
        request.put("pay_password", PWD);
        AtomicReference<Object[]> result = new AtomicReference<>();
        CrystalGiftModel.getInstance().sendCrystalGift(request, (code, msg, detail) -> result.set(new Object[]{code, detail, msg}));
        await(() -> result.get() != null);
        return result.get();
    }

    /** Opens (claims) a gift as the signed-in user; returns {code, detail}. */
    Object[] open(String giftId) throws Exception {
        AtomicReference<Object[]> result = new AtomicReference<>();
        CrystalGiftModel.getInstance().openCrystalGiftWithDetail(giftId, (code, msg, detail) -> result.set(new Object[]{code, detail}));
        await(() -> result.get() != null);
        return result.get();
    }
}
