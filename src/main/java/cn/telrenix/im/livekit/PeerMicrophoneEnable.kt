package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant

/**
 * Turns on the local microphone and returns the SDK's result.
 */
class PeerMicrophoneEnable(private val participant: LocalParticipant) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        return participant.setMicrophoneEnabled(true)
    }
}
