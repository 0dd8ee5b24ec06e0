/*
 * Reports whether the room's sole remote participant has a subscribed audio publication whose
 * track is an AudioTrack.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.track.AudioTrack

internal class AudioRecoveryTrackCheck(
    private val expectedRoom: Room,
    private val manager: LiveKitManagerV2,
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        // With zero or several remote participants this is null, so the check returns false.
        val remoteParticipant = expectedRoom.remoteParticipants.values.singleOrNull()
        val audio = remoteParticipant?.let { manager.getAudioPublication(it) }
        return audio?.subscribed == true && audio.track is AudioTrack
    }
}
