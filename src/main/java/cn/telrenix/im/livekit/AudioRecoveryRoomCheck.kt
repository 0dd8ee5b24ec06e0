/*
 * Reports whether audio recovery still fits a room: it is current and connected, has exactly one
 * remote peer, and that peer is not muted.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

internal class AudioRecoveryRoomCheck(
    private val activity: LiveVideoCallingActivity,
    private val expectedRoom: Room,
    private val manager: LiveKitManagerV2,
) : Function0<Boolean> {
    /**
     * Short-circuiting means first() runs only after the size check passes; a missing audio
     * publication counts as not muted.
     */
    override fun invoke(): Boolean = activity.isCurrentRoom(expectedRoom) &&
        expectedRoom.state == Room.State.CONNECTED &&
        expectedRoom.remoteParticipants.size == 1 &&
        !manager.callMediaReadinessPolicy.isPeerMuted() &&
        manager.getAudioPublication(expectedRoom.remoteParticipants.values.first())?.muted != true
}
