package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.Track

/**
 * Turns on the local microphone and returns the SDK's result.
 */
class PeerMicrophoneEnable(private val participant: LocalParticipant) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        return participant.setMicrophoneEnabled(true)
    }
}

/** True once the participant has a microphone publication with a track, the check both call screens verify with. */
internal fun publishMicrophoneVerify(participant: LocalParticipant): () -> Boolean = {
    participant.trackPublications.values.any { it.source == Track.Source.MICROPHONE && it.track != null }
}
