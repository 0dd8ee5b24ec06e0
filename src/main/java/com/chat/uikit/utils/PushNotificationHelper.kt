/*
 * Posts and clears Android notifications for chat messages, mentions, notices and incoming calls.
 * register must run first: it installs the endpoint methods that buildDefaultConfig and outside
 * callers rely on, and it hooks an IM listener that sends each new message either to a call
 * notification or to the shared message notification. Message notifications use id 1 and carry the
 * unread count, which updateMessageBadge later rewrites in place. Call notifications are keyed by
 * a tag and id derived from the room name, so notifyCall, notifyGroupVoiceCall and cancelCall all
 * address the same entry for a room.
 */
package com.chat.uikit.utils

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.chat.base.WKBaseApplication
import com.chat.base.endpoint.EndpointManager
import com.chat.base.msg.IConversationContext
import com.chat.base.utils.ActManagerUtils
import com.chat.base.utils.NotificationCompatUtil
import com.chat.uikit.R
import com.chat.uikit.TabActivity
import com.chat.uikit.IncomingCallRoute
import com.chat.uikit.WKUIKitApplication
import com.chat.uikit.chat.msgmodel.GGVideoCallContent
import com.chat.base.config.WKConfig
import com.lorvevan.wukongim.WKIM
import com.lorvevan.wukongim.entity.WKChannelType
import kotlin.jvm.JvmStatic

object PushNotificationHelper {
    /**
     * MESSAGE and the three channels after it differ in whether they pass the newmsg sound URI,
     * the 0, 200 pattern or neither; notifyMessage picks one from its playSound and isVibrate
     * flags, and each has its own channel id.
     */
    private val MESSAGE = NotificationCompatUtil.Channel(
        "wk_new_msg_notification_v2",
        WKBaseApplication.getInstance().context.getString(R.string.new_msg_notification),
        NotificationManager.IMPORTANCE_DEFAULT, null, 0, longArrayOf(0, 200),
        Uri.parse("android.resource://" + WKBaseApplication.getInstance().context.packageName + "/raw/newmsg" )
    )
    private val MESSAGE_MUTE = NotificationCompatUtil.Channel(
        "wk_new_msg_notification_v2_mute",
        WKBaseApplication.getInstance().context.getString(R.string.new_msg_notification),
        NotificationManager.IMPORTANCE_DEFAULT,
        null,
        0,
        null,
        null,
        false
    )
    private val MESSAGE_SOUND_ONLY = NotificationCompatUtil.Channel(
        "wk_new_msg_notification_v2_sound_only",
        WKBaseApplication.getInstance().context.getString(R.string.new_msg_notification),
        NotificationManager.IMPORTANCE_DEFAULT,
        null,
        0,
        null,
        Uri.parse("android.resource://" + WKBaseApplication.getInstance().context.packageName + "/raw/newmsg" )
    )
    private val MESSAGE_MUTE_VIBRATE = NotificationCompatUtil.Channel(
        "wk_new_msg_notification_v2_mute_vibrate",
        WKBaseApplication.getInstance().context.getString(R.string.new_msg_notification),
        NotificationManager.IMPORTANCE_DEFAULT,
        null,
        0,
        longArrayOf(0, 200),
        null,
        false
    )
    /**
     * MENTION and NOTICE reuse MESSAGE's channel id "wk_new_msg_notification_v2" but pass
     * different importance levels.
     */
    private val MENTION = NotificationCompatUtil.Channel(
        "wk_new_msg_notification_v2",
        WKBaseApplication.getInstance().context.getString(R.string.new_msg_notification),
        NotificationManager.IMPORTANCE_HIGH, null, 1, longArrayOf(0, 250),
        Uri.parse("android.resource://" + WKBaseApplication.getInstance().context.packageName + "/raw/newmsg" )
    )
    private val NOTICE = NotificationCompatUtil.Channel(
        "wk_new_msg_notification_v2",
        WKBaseApplication.getInstance().context.getString(R.string.new_msg_notification),
        NotificationManager.IMPORTANCE_LOW
    )
    /**
     * Both call methods use this channel, whose id and pattern are its own and whose sound is the
     * newrtc raw resource.
     */
    private val CALL = NotificationCompatUtil.Channel(
        "wk_new_rtc_notification_v3",
        WKBaseApplication.getInstance().context.getString(R.string.new_rtc_notification),
        NotificationManager.IMPORTANCE_HIGH, null, 1, longArrayOf(
            0, 4000, 2000, 4000
        ), Uri.parse(
            "android.resource://" + WKBaseApplication.getInstance().context.packageName + "/" + R.raw.newrtc
        )
    )

    /**
     * Holds the clientMsgNO of each message the listener has already accepted, so a second refresh
     * of the same message posts nothing.
     */
    private val posted = HashSet<String>()

    /**
     * Joins the IM layer: a new message from someone else posts the message notification (id 1, the one the
     * badge updates), an active call record posts the call notification of its room, and
     * "cancel_rtc_notification" (a room name) removes that room's call notification.
     */
    @JvmStatic
    fun register(context: Context) {
        // The application context is captured instead of the one passed in, so the long-lived
        // listener and endpoint closures keep no screen alive.
        val app = context.applicationContext
        val endpoints = EndpointManager.getInstance()
        // A non-String argument becomes null before cancelCall's room-name check; the endpoint
        // itself always answers null.
        endpoints.setMethod("cancel_rtc_notification") { roomName ->
            cancelCall(app, roomName as? String)
            null
        }
        // A fallback icon is installed only when no provider answers yet: the app icon, or the
        // system chat icon when the app icon id is 0. buildDefaultConfig casts this endpoint's
        // result to Int, so every notification needs it.
        if (endpoints.invoke("get_logo_resource_int", null) == null) {
            val icon = if (app.applicationInfo.icon != 0) app.applicationInfo.icon else android.R.drawable.stat_notify_chat
            endpoints.setMethod("get_logo_resource_int") { icon }
        }
        // posted.add runs last in the filter chain, so filtered-out messages are not recorded. A
        // null clientMsgNO is recorded as "", so only the first such message gets through.
        WKIM.getInstance().msgManager.addOnRefreshMsgListener("push_notification_helper") { msg, _ ->
            if (msg == null || msg.fromUID.isNullOrEmpty() || msg.fromUID == WKConfig.getInstance().uid
                || msg.isDeleted == 1 || !posted.add(msg.clientMsgNO ?: "")) return@addOnRefreshMsgListener
            // The looked-up channel supplies the remark and name; displayName is given the sender
            // uid as the final argument.
            val oneToOne = msg.channelType == WKChannelType.PERSONAL
            val channel = WKIM.getInstance().channelManager.getChannel(
                IncomingCallRoute.channelId(oneToOne, msg.fromUID, msg.channelID), msg.channelType)
            val title = IncomingCallRoute.displayName(channel?.channelRemark, channel?.channelName, msg.fromUID)
            val content = msg.baseContentMsgModel
            // Call records never reach the message notification. The record is already in posted
            // by this point, so if it is dropped for being inactive or having a bad room name, a
            // later refresh of the same record is ignored too.
            if (content is GGVideoCallContent) {
                val room = content.room_name
                if (!content.active || !CallNotificationIdentity.isValidRoomName(room)) return@addOnRefreshMsgListener
                // group_call 1 goes to the group voice notification with endTime 0; any other
                // value is treated as a one-to-one call, where call_type 1 picks the video text
                // and anything else the voice text.
                if (content.group_call == 1) {
                    notifyGroupVoiceCall(app, CallNotificationIdentity.id(room), title, "邀请你加入群语音", msg.channelID, msg.channelType, room, 0)
                } else {
                    // notifyCall reads the room back from this "roomName" extra and validates it
                    // again.
                    val intent = Intent(app, TabActivity::class.java).putExtra("roomName", room)
                    notifyCall(app, CallNotificationIdentity.id(room), title, if (content.call_type == 1) "邀请你视频通话" else "邀请你语音通话", intent)
                }
                return@addOnRefreshMsgListener
            }
            // The chat on screen shows the message itself.
            val shown = (ActManagerUtils.getInstance().currentActivity as? IConversationContext)
                ?.takeIf { it.isShowChatActivity }?.chatChannelInfo
            // Both channel id and type must match, so a personal and a group channel sharing an id
            // are still told apart.
            if (shown != null && shown.channelID == msg.channelID && shown.channelType == msg.channelType) return@addOnRefreshMsgListener
            // This runs before notifyMessage, which reads unreadCount for the badge number.
            WKUIKitApplication.getInstance().refreshUnread()
            // A fixed id of 1 makes each new message replace the previous message notification
            // instead of stacking; missing content gives empty text.
            notifyMessage(app, 1, title, content?.displayContent ?: "")
        }
    }

    /**
     * Uses the same tag and id as the call notifications; an invalid room name is ignored.
     */
    @JvmStatic
    fun cancelCall(context: Context, roomName: String?) {
        if (!CallNotificationIdentity.isValidRoomName(roomName)) return
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(CallNotificationIdentity.tag(roomName), CallNotificationIdentity.id(roomName))
    }

    /**
     * With both flags left true the MESSAGE channel is used; for example playSound=true,
     * isVibrate=false selects MESSAGE_SOUND_ONLY, and false, false selects MESSAGE_MUTE.
     */
    fun notifyMessage(
        context: Context,
        id: Int,
        title: String?,
        text: String?,
        playSound: Boolean = true,
        isVibrate: Boolean = true
    ) {
        val intent = Intent(context, TabActivity::class.java)
        val builder = NotificationCompatUtil.createNotificationBuilder(
            context,
            if (playSound && isVibrate) MESSAGE else if (playSound && !isVibrate) MESSAGE_SOUND_ONLY else if (!playSound && isVibrate) MESSAGE_MUTE_VIBRATE else MESSAGE_MUTE,
            title,
            text,
            intent
        )
        // setOnlyAlertOnce(false) makes each repost on the same id alert again, and the "msg"
        // category is what updateMessageBadge searches for.
        builder.setOnlyAlertOnce(false)
            .setAutoCancel(false)
            .setNumber(WKUIKitApplication.getInstance().unreadCount)
            .setCategory("msg")
        builder.setStyle(
            NotificationCompat.BigTextStyle().bigText(text)
        )
        NotificationCompatUtil.notify(context, id, buildDefaultConfig(builder))
    }

    /**
     * Only an active notification with id 1 and category "msg" is touched; with none there is
     * nothing to do. A count of 0 or less removes it, an equal count is a no-op, and otherwise it
     * is rebuilt from the posted notification with setOnlyAlertOnce(true), so the new number shows
     * without sound or vibration.
     */
    @JvmStatic
    fun updateMessageBadge(context: Context, unreadCount: Int) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = notificationManager.activeNotifications.firstOrNull {
            it.id == 1 && it.notification.category == "msg"
        } ?: return
        if (unreadCount <= 0) {
            notificationManager.cancel(notification.tag, notification.id)
            return
        }
        if (notification.notification.number == unreadCount) return
        notificationManager.notify(
            notification.tag,
            notification.id,
            Notification.Builder.recoverBuilder(context, notification.notification)
                .setNumber(unreadCount)
                .setOnlyAlertOnce(true)
                .build()
        )
    }

    /**
     * No category or number is set here, so updateMessageBadge never matches a mention even when
     * it is posted with id 1.
     */
    fun notifyMention(context: Context, id: Int, title: String?, text: String?) {
        val intent = Intent(context, TabActivity::class.java)
        val builder = NotificationCompatUtil.createNotificationBuilder(
            context,
            MENTION,
            title,
            text,
            intent
        )
        builder.setStyle(
            NotificationCompat.BigTextStyle().bigText(text)
        )
        NotificationCompatUtil.notify(context, id, buildDefaultConfig(builder))
    }

    /**
     * Unlike messages and mentions, notices get no BigTextStyle, so long text stays on one
     * collapsed line.
     */
    fun notifyNotice(context: Context, id: Int, title: String?, text: String?) {
        val intent = Intent(context, TabActivity::class.java)
        val builder = NotificationCompatUtil.createNotificationBuilder(
            context,
            NOTICE,
            title,
            text,
            intent
        )
        NotificationCompatUtil.notify(context, id, buildDefaultConfig(builder))
    }

    /**
     * The intent must carry a valid "roomName" extra; otherwise nothing is posted.
     */
    fun notifyCall(
        context: Context,
        id: Int,
        title: String?,
        text: String?,
        intent: Intent
    ) {
        val roomName = intent.getStringExtra("roomName")
        if (!CallNotificationIdentity.isValidRoomName(roomName)) return
        val tag = CallNotificationIdentity.tag(roomName)
        // Callers pass CallNotificationIdentity.id(roomName), the id cancelCall removes.
        val notificationId = id
        // A per-room data URI makes intents for different rooms unequal under Intent matching, so
        // FLAG_UPDATE_CURRENT on one room's PendingIntent cannot overwrite another room's extras.
        intent.data = Uri.Builder()
            .scheme("rongyan-call")
            .authority("room")
            .appendPath(tag)
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing entry for the room is removed first, so the call is posted fresh rather than
        // updated in place.
        nm.cancel(tag, notificationId)
        val builder = NotificationCompatUtil.createNotificationBuilder(context, CALL, title, text, intent)
        // The request code is the notification id, which also keeps the PendingIntents of
        // different rooms apart.
        val pendingIntent = PendingIntent.getActivity(
            context, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The notification is ongoing and cannot be swiped away; it expires after 60_000 ms, that
        // is 60 s. The full-screen intent, the tap action and the extra button all open the same
        // PendingIntent.
        builder.setCategory("call")
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(false)
            .setTimeoutAfter(60_000)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .addAction(0, "打开通话", pendingIntent)
        nm.notify(tag, notificationId, buildDefaultConfig(builder))
    }

    fun notifyGroupVoiceCall(
        context: Context,
        id: Int,
        title: String?,
        text: String?,
        channelId: String,
        channelType: Byte,
        roomName: String,
        endTime: Long
    ) {
        if (!CallNotificationIdentity.isValidRoomName(roomName)) return
        val tag = CallNotificationIdentity.tag(roomName)
        // The id is derived from roomName here, so cancelCall removes this entry with the same tag
        // and id.
        val notificationId = CallNotificationIdentity.id(roomName)
        // A null title falls back to a fixed group voice name in the extras; the data URI has the
        // same per-room form as in notifyCall.
        val intent = Intent(context, TabActivity::class.java).apply {
            putExtra("groupVoiceChannelId", channelId)
            putExtra("groupVoiceChannelType", channelType)
            putExtra("groupVoiceChannelName", title ?: "群语音")
            putExtra("groupVoiceRoomName", roomName)
            putExtra("groupVoiceEndTime", endTime)
            data = Uri.Builder()
                .scheme("rongyan-call")
                .authority("room")
                .appendPath(tag)
                .build()
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Only the CALL channel's settings apply: there is no ongoing flag, timeout or full-screen
        // intent, and it does not cancel an older entry before notifying.
        val builder = NotificationCompatUtil.createNotificationBuilder(
            context,
            CALL,
            title,
            text,
            intent
        )
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(tag, notificationId, buildDefaultConfig(builder))
    }

    /**
     * The cast to Int needs the "get_logo_resource_int" endpoint to return a non-null Int, which
     * register guarantees by installing a fallback.
     */
    private fun buildDefaultConfig(builder: NotificationCompat.Builder): Notification {
        return builder
            .setSmallIcon(EndpointManager.getInstance().invoke("get_logo_resource_int", null) as Int)
            .build()
    }

}
