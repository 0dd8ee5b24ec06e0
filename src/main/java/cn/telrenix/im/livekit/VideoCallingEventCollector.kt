/*
 * Logs every room event and forwards three kinds to the activity: subscribed tracks, participants
 * connecting, and disconnection, which finishes the screen.
 */
package cn.telrenix.im.livekit

import com.chat.base.utils.WKLogUtils
import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.flow.FlowCollector

class VideoCallingEventCollector(private val activity: VideoCallingActivity) : FlowCollector<RoomEvent> {

    override suspend fun emit(value: RoomEvent) {
        WKLogUtils.d("dev -----" + value.room.name + " --" + value.javaClass.name)
        when (value) {
            is RoomEvent.TrackSubscribed -> activity.onTrackSubscribed(value)
            is RoomEvent.ParticipantConnected -> activity.onConnected()
            is RoomEvent.Disconnected -> activity.finish()
            else -> {}
        }
    }
}
