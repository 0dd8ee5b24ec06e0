/*
 * Wraps a local participant as a suspend action that turns its microphone off and returns the
 * SDK's result.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant

class PeerMicrophoneDisable(private val participant: LocalParticipant) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        return participant.setMicrophoneEnabled(false)
    }
}
