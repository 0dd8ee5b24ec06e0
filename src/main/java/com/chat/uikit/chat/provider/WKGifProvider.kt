/*
 * Renders GIF messages. setData aligns the row by sender side and passes the content's url through
 * WKApiConfig.getShowUrl. It loads the result as a GIF into the image view with GlideUtils.
 * Long-press handling is attached to the surrounding frame.
 */
package com.chat.uikit.chat.provider

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.chat.base.config.WKApiConfig
import com.chat.base.glide.GlideUtils
import com.chat.base.msg.model.WKGifContent
import com.chat.base.msgitem.WKChatBaseProvider
import com.chat.base.msgitem.WKChatIteMsgFromType
import com.chat.base.msgitem.WKUIChatMsgItemEntity
import com.chat.uikit.R
import com.lorvevan.wukongim.utils.WKLoggerUtils

/**
 * GIF消息
 */
class WKGifProvider : WKChatBaseProvider() {


    override fun getItemViewType(): Int {
        return 3
    }

    override fun getChatViewItem(parentView: ViewGroup, from: WKChatIteMsgFromType): View {
        return LayoutInflater.from(context)
            .inflate(R.layout.chat_item_gif, parentView, false)
    }

    override fun setData(adapterPosition: Int, parentView: View, uiChatMsgItemEntity: WKUIChatMsgItemEntity, from: WKChatIteMsgFromType) {
        val contentLayout = parentView.findViewById<LinearLayout>(R.id.contentLayout)
        // Only RECEIVED aligns to the start; SEND and any other value align to the end.
        contentLayout.gravity = if (from == WKChatIteMsgFromType.RECEIVED) Gravity.START else Gravity.END
        // The cast assumes WKGifContent; any other content type throws ClassCastException.
        val gifModel = uiChatMsgItemEntity.wkMsg.baseContentMsgModel as WKGifContent
        val imageView = parentView.findViewById<ImageView>(R.id.imageView)
        // The stored url goes through getShowUrl first, and that result is both logged and loaded.
        val showUrl = WKApiConfig.getShowUrl(gifModel.url)
        WKLoggerUtils.getInstance().d("devtag WKGifProvider --$showUrl")
        GlideUtils.getInstance().showGif(context, showUrl,imageView, null)
        val gifLayout = parentView.findViewById<FrameLayout>(R.id.gifLayout)
        // Long press is bound to gifLayout rather than the image itself, so the whole frame
        // responds.
        addLongClick(gifLayout, uiChatMsgItemEntity)
    }
}
