/*
 * Renders a call-record message row and sends taps on it to call actions. setData casts the
 * message content to GGVideoCallContent and shapes the bubble from the neighbouring messages
 * through applyBubbleBackground. It then styles the text and icons by whether the message was
 * sent, received or neither. A tap on the content either asks EndpointManager to join a group
 * voice room or fires a one-to-one call key. resetCellBackground reruns only the bubble-shape
 * step.
 */
package com.chat.uikit.chat.provider

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.chat.base.endpoint.EndpointManager
import com.chat.base.msgitem.WKChatBaseProvider
import com.chat.base.msgitem.WKChatIteMsgFromType
import com.chat.base.msgitem.WKUIChatMsgItemEntity
import com.chat.base.utils.singleclick.SingleClickUtil
import com.chat.base.views.BubbleLayout
import com.chat.uikit.R
import com.chat.uikit.chat.msgmodel.GGVideoCallContent

import org.json.JSONObject

class GGVideoCallProvider : WKChatBaseProvider() {

    /**
     * Finds the bubble and returns early when the layout has none. Otherwise getMsgBgType picks a
     * background type from the previous, current and next messages, and that type is applied
     * together with the sender side.
     */
    private fun applyBubbleBackground(parentView: View, uiChatMsgItemEntity: WKUIChatMsgItemEntity, from: WKChatIteMsgFromType) {
        val bubbleLayout = parentView.findViewById<BubbleLayout?>(R.id.bubbleLayout) ?: return
        val previousMsg = uiChatMsgItemEntity.previousMsg
        val currentMsg = uiChatMsgItemEntity.wkMsg
        val nextMsg = uiChatMsgItemEntity.nextMsg
        val pos = getMsgBgType(previousMsg, currentMsg, nextMsg)
        bubbleLayout.setAll(pos, from, -3)
    }

    override fun getItemViewType(): Int = 9989

    override fun getChatViewItem(parentView: ViewGroup, from: WKChatIteMsgFromType): View {
        return LayoutInflater.from(context)
            .inflate(R.layout.chat_item_video_call, parentView, false)
    }

    override fun setData(
        adapterPosition: Int,
        parentView: View,
        uiChatMsgItemEntity: WKUIChatMsgItemEntity,
        from: WKChatIteMsgFromType
    ) {
        val bubbleLayout = parentView.findViewById<BubbleLayout>(R.id.bubbleLayout)
        val llyContent = parentView.findViewById<LinearLayout>(R.id.llyContent)
        val tvContent = parentView.findViewById<TextView>(R.id.contentTv)
        val iconReceive = parentView.findViewById<ImageView>(R.id.iconReceive)
        val iconSend = parentView.findViewById<ImageView>(R.id.iconSend)
        // The cast assumes every message routed here carries GGVideoCallContent; any other content
        // type throws ClassCastException.
        val videoCallContent = uiChatMsgItemEntity.wkMsg.baseContentMsgModel as GGVideoCallContent

        applyBubbleBackground(parentView, uiChatMsgItemEntity, from)
        tvContent.text = videoCallContent.getDisplayContent()

        // Sent and received rows get 16sp text and a direction icon. Any other from value falls to
        // a centred 12sp grey label with its own background drawable.
        when (from) {
            WKChatIteMsgFromType.SEND -> {
                bubbleLayout.gravity = Gravity.END
                tvContent.textSize = 16f
                tvContent.setTextColor(ContextCompat.getColor(context, R.color.white))
                // call_type 1 selects the camera icon, and every other value, including unknown
                // ones, selects the audio icon; the received branch uses the same rule.
                if (videoCallContent.call_type == 1) {
                    iconSend.setImageResource(R.mipmap.camera_send)
                } else {
                    iconSend.setImageResource(R.mipmap.audio_send)
                }
                iconSend.visibility = View.VISIBLE
                iconReceive.visibility = View.GONE
                // Clearing the background undoes the drawable the centred branch sets, in case
                // this view was last bound through that branch.
                tvContent.background = null
            }

            WKChatIteMsgFromType.RECEIVED -> {
                bubbleLayout.gravity = Gravity.START
                tvContent.textSize = 16f
                tvContent.setTextColor(ContextCompat.getColor(context, R.color.colorDark))
                iconSend.visibility = View.GONE
                iconReceive.visibility = View.VISIBLE
                tvContent.background = null
                if (videoCallContent.call_type == 1) {
                    iconReceive.setImageResource(R.mipmap.camera_receive)
                } else {
                    iconReceive.setImageResource(R.mipmap.audio_receive)
                }
            }

            else -> {
                bubbleLayout.gravity = Gravity.CENTER
                tvContent.textSize = 12f
                tvContent.setTextColor(Color.parseColor("#8D8D8D"))
                tvContent.setBackgroundResource(R.drawable.radian_normal_layout)
            }
        }

        // For group calls a tap acts only when the content is active, has a non-empty room name
        // and GGVideoCallContent does not report that room ended; otherwise the tap does nothing.
        // One-to-one records fire a video or audio endpoint key by call_type and pass no
        // parameters.
        SingleClickUtil.onSingleClick(llyContent) {
            if (videoCallContent.group_call == 1) {
                if (videoCallContent.active && !videoCallContent.room_name.isNullOrEmpty() && !GGVideoCallContent.isGroupRoomEnded(videoCallContent.room_name)) {
                    val params = JSONObject()
                    params.put("roomName", videoCallContent.room_name)
                    params.put("channelId", uiChatMsgItemEntity.wkMsg.channelID)
                    // Falls back to a fixed label when the message has no channelInfo.
                    params.put("channelName", uiChatMsgItemEntity.wkMsg.channelInfo?.channelName ?: "群语音")
                    params.put("channelType", uiChatMsgItemEntity.wkMsg.channelType)
                    // The join handler gets the room name plus the channel id, name and type,
                    // packed as one JSON object.
                    EndpointManager.getInstance().invoke("join_group_voice", params)
                }
            } else {
                if (videoCallContent.call_type == 1) {
                    EndpointManager.getInstance().invoke("video_call_msg_touch_", null)
                } else {
                    EndpointManager.getInstance().invoke("audio_call_msg_touch_", null)
                }
            }
        }
        // Long press is bound to the whole bubble, while taps are bound only to llyContent inside
        // it.
        addLongClick(bubbleLayout, uiChatMsgItemEntity)

    }

    /**
     * Recomputes only the bubble shape with the same neighbour-based rule as setData, leaving
     * text, icons and click handlers as they are.
     */
    override fun resetCellBackground(
        parentView: View,
        uiChatMsgItemEntity: WKUIChatMsgItemEntity,
        from: WKChatIteMsgFromType
    ) {
        applyBubbleBackground(parentView, uiChatMsgItemEntity, from)
    }
}
