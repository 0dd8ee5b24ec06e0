/*
 * Routes room events to the activity. A connection passes the event to onRoomConnected, a
 * disconnection finishes the activity, and all other events are ignored.
 */
package cn.telrenix.im.livekit

import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * 房间事件收集器 - 处理连接和断开事件
 */
internal class VideoWaitingEventCollector(
    private val activity: VideoWaitingActivity
) : FlowCollector<RoomEvent> {
    
    override suspend fun emit(event: RoomEvent) {
        when (event) {
            is RoomEvent.Connected -> activity.onRoomConnected(event)
            is RoomEvent.Disconnected -> activity.finish()
            else -> {}
        }
    }
}
