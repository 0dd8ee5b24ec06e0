/*
 * Wires the crystal gift module into the IM core when init runs. A command listener passes
 * changed-gift notices to CrystalGiftModel. Endpoints registered by name open the gift detail,
 * gold-bean account and exchange screens. Launchers that get no Context of their own fall back to
 * the weakly held one from init, so init must run before any of these endpoints fire.
 */
package cn.telrenix.im.crystalgift;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.telrenix.im.crystalgift.msgModel.CrystalGiftContent;
import cn.telrenix.im.crystalgift.provider.CrystalGiftMessageProvider;
import cn.telrenix.im.crystalgift.provider.GoldBeanNoticeProvider;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;
import cn.telrenix.im.crystalgift.view.BrickAccountActivity;
import cn.telrenix.im.crystalgift.view.CrystalExchangeActivity;
import cn.telrenix.im.crystalgift.view.CrystalGiftDetailActivity;

import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChatToolBarMenu;
import com.chat.base.endpoint.entity.CrystalGiftMenu;
import com.chat.base.endpoint.entity.PersonalInfoMenu;
import com.chat.base.msgitem.WKMsgItemViewManager;
import com.lorvevan.wukongim.WKIM;

import java.lang.ref.WeakReference;

/**
 * Singleton that hooks the crystal gift module into the IM core. It registers a command listener,
 * a message content type, chat item providers (gifts, gold-bean notices), the chat toolbar's gift entry and
 * the endpoints.
 */
public class CrystalGiftApplication {
    /**
     * Held weakly so the module does not keep init's Context alive; each launcher below checks
     * get() for null and gives up once it has been cleared.
     */
    private WeakReference<Context> mContext;

    /**
     * Initialization-on-demand holder: the JVM builds the instance once, the first time
     * getInstance touches this class, with no explicit locking.
     */
    private static class CrystalGiftApplicationBinder {
        final static CrystalGiftApplication instance = new CrystalGiftApplication();
    }

    private CrystalGiftApplication() {

    }

    public static CrystalGiftApplication getInstance() {
        return CrystalGiftApplication.CrystalGiftApplicationBinder.instance;
    }

    /**
     * The Context is stored first because the endpoint lambdas registered below read mContext when
     * they run, not now.
     */
    public void init(Context context) {
        mContext = new WeakReference<>(context);
        // cmd管理
        WKIM.getInstance().getCMDManager().addCmdListener("crystal_gift_changed", cmd -> {
            // Only commands with this key and a non-null JSON payload reach the model.
            if ("crystal_gift_changed".equals(cmd.cmdKey) && cmd.paramJsonObject != null) {
                CrystalGiftModel.getInstance().refreshChangedGift(cmd.paramJsonObject.optString("gift_id"));
            }
        });
        WKIM.getInstance().getMsgManager().registerContentMsg(CrystalGiftContent.class);
        // 注册聊天中显示的水晶礼物消息
        WKMsgItemViewManager.getInstance().addChatItemViewProvider(
                9,
                new CrystalGiftMessageProvider()
        );
        WKMsgItemViewManager.getInstance().addChatItemViewProvider(1011, new GoldBeanNoticeProvider());
        // The chat screen's gift entry: its toolbar icon hands over to the host's sendCrystalGiftMsg.
        EndpointManager.getInstance().setMethod("wk_chat_tool_bar_crystal_gift", "wk_chat_tool_bar", 96,
                object -> new ChatToolBarMenu("wk_chat_tool_bar_crystal_gift", R.drawable.ic_crystal_gift, -1, null,
                        (isSelected, conversation) -> conversation.sendCrystalGiftMsg()));
        // Acts only on a CrystalGiftMenu and ignores any other argument; the menu's billId travels
        // as the giftId extra, and the call always returns null.
        EndpointManager.getInstance().setMethod("crystal_gift_detail", object -> {
            if (object instanceof CrystalGiftMenu) {
                CrystalGiftMenu crystalGiftMenu = (CrystalGiftMenu) object;
                Intent intent = new Intent(crystalGiftMenu.activity, CrystalGiftDetailActivity.class);
                intent.putExtra("giftId", crystalGiftMenu.billId);
                crystalGiftMenu.activity.startActivity(intent);
            }
            return null;
        });
        // The click handler has only init's Context, so it always adds FLAG_ACTIVITY_NEW_TASK,
        // which a non-Activity context needs to start an activity, and does nothing if that
        // Context was collected.
        EndpointManager.getInstance().setMethod("personal_center_brick", "personal_center", 995, object -> new PersonalInfoMenu(com.chat.base.R.drawable.ry_me_crystal, "金豆", "余额、冻结与流水", () -> {
            Context currentContext = mContext.get();
            if (currentContext == null) {
                return;
            }
            Intent intent = new Intent(currentContext, BrickAccountActivity.class);
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            currentContext.startActivity(intent);
        }));
        // Callers may pass their own Context, and anything else falls back to init's. NEW_TASK is
        // added only when the chosen context is not an Activity, and the boolean tells the caller
        // whether a screen was started.
        EndpointManager.getInstance().setMethod("open_brick_account", object -> {
            Context currentContext = object instanceof Context ? (Context) object : mContext.get();
            if (currentContext == null) {
                return false;
            }
            Intent intent = new Intent(currentContext, BrickAccountActivity.class);
            if (!(currentContext instanceof Activity)) {
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            currentContext.startActivity(intent);
            return true;
        });
        // Same launch rules as open_brick_account, aimed at the exchange screen: false when no
        // Context is at hand, true once startActivity has been called.
        EndpointManager.getInstance().setMethod("open_crystal_exchange", object -> {
            Context currentContext = object instanceof Context ? (Context) object : mContext.get();
            if (currentContext == null) {
                return false;
            }
            Intent intent = new Intent(currentContext, CrystalExchangeActivity.class);
            if (!(currentContext instanceof Activity)) {
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            currentContext.startActivity(intent);
            return true;
        });
    }
}
