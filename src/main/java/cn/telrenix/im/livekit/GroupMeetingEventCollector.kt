/*
 * Reacts to LiveKit room events for the group voice meeting and keeps the activity in step with
 * the room. On connect it sets up local media (camera off, microphone only if available), audio
 * routing, the keep-alive service, the controls, the participant list and the duration loop.
 * Participant and connection changes refresh the participant list. A disconnect ends the meeting
 * unless a leave is already under way. Any other event type is ignored.
 */
package cn.telrenix.im.livekit

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.flow.FlowCollector

internal class GroupMeetingEventCollector<T>(
    private val currentRoom: Room,
    private val activity: GroupVoiceMeetingActivity
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        when (value) {
            is RoomEvent.Connected -> {
                CallNoiseCancellation.reportStatus()
                currentRoom.localParticipant.setCameraEnabled(false)
                currentRoom.localParticipant.setMicrophoneEnabled(activity.microphoneAvailable)
                // The router is bound to this room before the preferred output is chosen, so the
                // selection applies to the connected room.
                activity.callAudioRouter.bind(currentRoom)
                activity.callAudioRouter.selectPreferredOutput()
                val meetingManager = LiveKitManagerV2.getInstance()
                meetingManager.startKeepLiveService(activity.applicationContext)
                activity.renderControls()
                activity.refreshParticipants()
                activity.startDurationLoop()
            }

            is RoomEvent.ParticipantConnected -> {
                val meetingManager = LiveKitManagerV2.getInstance()
                // The start time is set once, on the first participant join while it is still 0;
                // later joins keep it.
                if (meetingManager.startTimeMillis == 0L) {
                    meetingManager.startTimeMillis = System.currentTimeMillis()
                }
                activity.refreshParticipants()
            }

            is RoomEvent.Reconnecting -> {
                    activity.getWkVBinding().meetingState.text = "正在重新连接，请稍候…"
                    activity.refreshParticipants()
            }

            is RoomEvent.ParticipantDisconnected,
            is RoomEvent.Reconnected,
            is RoomEvent.ActiveSpeakersChanged -> {
                activity.refreshParticipants()
            }

            is RoomEvent.Disconnected -> {
                // While isLeaving is set, finishing is left to the leave request, whose listener
                // calls finishMeeting on success.
                if (!activity.isLeaving) {
                    activity.finishMeeting()
                }
            }

            else -> Unit
        }
    }
}
