/*
 * Renders custom sticker messages and opens a sticker popup when one is tapped. setData aligns the
 * row by sender side and draws the sticker URL through StickerManager into an RLottieImageView. On
 * tap it builds a list of Sticker objects from every qualifying sticker message in the adapter.
 * That list goes to showCustomStickerPopup together with the tapped item's position in it.
 */
package com.chat.uikit.chat.provider

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.chat.base.msgitem.WKChatBaseProvider
import com.chat.base.msgitem.WKChatIteMsgFromType
import com.chat.base.msgitem.WKUIChatMsgItemEntity
import com.chat.base.utils.WKLogUtils
import com.chat.uikit.R
import com.chat.uikit.chat.sticker.StickerManager
import com.chat.uikit.chat.sticker.entity.Sticker
import com.lorvevan.wukongim.msgmodel.WKCustomStickerContent

import org.telegram.ui.Components.RLottieImageView

/**
 * 自定义动图
 */
class WKCustomStickerProvider : WKChatBaseProvider() {


    override fun getItemViewType(): Int {
        return 13
    }

    override fun getChatViewItem(parentView: ViewGroup, from: WKChatIteMsgFromType): View {
        return LayoutInflater.from(context)
            .inflate(R.layout.chat_item_emoji_sticker_layout, parentView, false)
    }

    override fun setData(adapterPosition: Int, parentView: View, uiChatMsgItemEntity: WKUIChatMsgItemEntity, from: WKChatIteMsgFromType) {
        val contentLayout = parentView.findViewById<LinearLayout>(R.id.contentLayout)

        // Only RECEIVED aligns to the start; SEND and any other value align to the end.
        contentLayout.gravity = if (from == WKChatIteMsgFromType.RECEIVED) Gravity.START else Gravity.END

        // The cast throws if the content is not WKCustomStickerContent.
        val stickerMsgModel =
            uiChatMsgItemEntity.wkMsg.baseContentMsgModel as WKCustomStickerContent

        val imageView = parentView.findViewById<RLottieImageView>(R.id.stickerView)
        StickerManager.getInstance().bindLottieAsBitmap(context, imageView, stickerMsgModel.url)

        addLongClick(imageView, uiChatMsgItemEntity)
        imageView.setOnClickListener {

            // The list is rebuilt on each tap, so it reflects the adapter contents at tap time
            // rather than at bind time.
            val list = adapter!!.data
            val dataList = ArrayList<Any>()
            var index = 0
            for (i in 0 until (adapter?.data?.size ?: 0)) {
                val baseMsg = list[i].wkMsg
                // Only type-13 messages that are not revoked or deleted and have flame 0 qualify.
                // Example: for sticker A, a text message, a revoked sticker B and sticker C,
                // dataList becomes [A, C].
                if (baseMsg != null && baseMsg.type == 13 && baseMsg.remoteExtra.revoke == 0 && baseMsg.isDeleted == 0 && baseMsg.flame == 0) {
                    val base = baseMsg.baseContentMsgModel as WKCustomStickerContent
                    val sticker = Sticker()
                    sticker.category = base.category
                    sticker.path = base.url
                    sticker.width = base.width
                    sticker.height = base.height
                    dataList.add(sticker)
                    // Position of the tapped sticker within dataList
                    if (base.url == stickerMsgModel.url) {
                        // Matching is by URL. If several messages share the tapped URL, the last
                        // one in adapter order sets index, and index stays 0 if none match.
                        index = dataList.size - 1
                    }
                }
                WKLogUtils.i("devtag ----- ",dataList.toString())
            }
            // No popup opens when no message qualifies.
            if (dataList.size > 0) StickerManager.getInstance().showCustomStickerPopup(context, index, dataList, imageView)
        }
    }
}
