/*
 * Suspends while it collects the room's event flow, passing every event to
 * VideoCallingEventCollector.
 */
package cn.telrenix.im.livekit

internal class ConnectToRoomEvents(private val activity: VideoCallingActivity) {
    suspend fun run() {
        activity.room.events.events.collect(VideoCallingEventCollector(activity))
    }
}
