/*
 * Handles a pinned-message fetch for one channel. Any fetched messages are saved to the IM store
 * and their pinned records to PinnedMsgDB. The channel's pinned records are then read back,
 * resolved to stored messages and passed to the callback, which fires once per result, with an
 * empty list when nothing is pinned.
 */
package com.chat.uikit.message.pinned

import com.chat.uikit.db.PinnedMsgDB
import com.lorvevan.wukongim.WKIM
import com.lorvevan.wukongim.entity.WKMsg

internal class PinnedAsyncGetCallback(
    private val channel_id: String,
    private val channel_type: Byte,
    private val callBack: PinnedManager.iGetPinnedCallBack
) : PinnedModel.iGetPinnedMsg {
    override fun onGet(result: AsyncPinnedEntity?) {
        if (result?.messages != null && result.messages.size > 0) {
            WKIM.getInstance().msgManager.saveSyncChannelMSGs(result.messages)
            PinnedMsgDB.getInstance().save(result.pinned_messages)
        }
        // The local records are read even when result is null, so a fetch that brought nothing
        // still reports the pins stored earlier.
        val list = PinnedMsgDB.getInstance().getAll(channel_id, channel_type)
        val msgList = ArrayList<WKMsg>()
        if (list.isNotEmpty()) {
            // Pinned entries whose message is no longer stored locally are dropped
            for (entity in list) {
                val wkMsgList =
                    WKIM.getInstance().msgManager.getWithMessageID(entity.message_id)
                if (wkMsgList != null) {
                    msgList.add(wkMsgList)
                } else {
                    PinnedMsgDB.getInstance().deleteWithMessageID(entity.message_id)
                }
            }
            callBack.onResult(msgList)
        } else {
            callBack.onResult(msgList)
        }
    }
}
