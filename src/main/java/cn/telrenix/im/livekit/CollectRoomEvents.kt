/*
 * Suspends while passing each room event to a VideoWaitingEventCollector bound to this activity.
 */
package cn.telrenix.im.livekit

/**
 * 收集并处理房间事件
 */
internal suspend fun VideoWaitingActivity.collectRoomEvents() {
    room.events.events.collect(VideoWaitingEventCollector(this))
}
