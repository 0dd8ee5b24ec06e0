/*
 * Connects the activity's room, if one exists, to the configured RTC URL using the given token.
 */
package cn.telrenix.im.livekit

import com.chat.base.config.WKApiConfig

internal suspend fun GroupVoiceMeetingActivity.connectRoom(token: String) {
    val active = room ?: return
    val wsUrl = WKApiConfig.getRtcUrl()
    active.connect(wsUrl, token)
}
