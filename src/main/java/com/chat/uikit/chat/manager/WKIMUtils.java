/*
 * Wraps each WKMsg in a WKUIChatMsgItemEntity that carries the member count, the nickname flag and
 * the choose flag, then links each row to the rows before and after it. The single instance is
 * created lazily through a holder class.
 */
package com.chat.uikit.chat.manager;

import com.chat.base.msg.IConversationContext;
import com.chat.base.msgitem.WKUIChatMsgItemEntity;
import com.lorvevan.wukongim.entity.WKMsg;

import java.util.ArrayList;
import java.util.List;

/** Turns stored messages into chat rows. */
public class WKIMUtils {
    /**
     * The nested class is initialised on the first getInstance call, and class initialisation
     * creates exactly one instance without explicit locking.
     */
    private static final class Holder {
        private static final WKIMUtils INSTANCE = new WKIMUtils();
    }

    public static WKIMUtils getInstance() {
        return Holder.INSTANCE;
    }

    private WKIMUtils() {
    }

    public WKUIChatMsgItemEntity msg2UiMsg(IConversationContext iConversationContext, WKMsg msg, int memberCount,
                                           boolean showNickName, boolean isChoose) {
        WKUIChatMsgItemEntity entity = new WKUIChatMsgItemEntity(iConversationContext, msg);
        entity.memberCount = memberCount;
        entity.showNickName = showNickName;
        entity.isChoose = isChoose;
        return entity;
    }

    /** Rows for messages in display order, each linked to its neighbours. */
    public List<WKUIChatMsgItemEntity> msgs2UiMsgs(IConversationContext iConversationContext, List<WKMsg> msgs,
                                                   int memberCount, boolean showNickName) {
        List<WKUIChatMsgItemEntity> list = new ArrayList<>();
        // Rows keep the order of msgs, and isChoose is false for all of them.
        for (WKMsg msg : msgs) list.add(msg2UiMsg(iConversationContext, msg, memberCount, showNickName, false));
        linkNeighbours(list);
        return list;
    }

    public static void linkNeighbours(List<WKUIChatMsgItemEntity> list) {
        for (int i = 0; i < list.size(); i++) {
            // The first row gets a null previousMsg and the last a null nextMsg. Example: for
            // three rows, the middle one links to both ends, and an empty list is left as it is.
            // The links are stored values, so this must run again after rows are added or removed.
            list.get(i).previousMsg = i > 0 ? list.get(i - 1) : null;
            list.get(i).nextMsg = i < list.size() - 1 ? list.get(i + 1) : null;
        }
    }
}
