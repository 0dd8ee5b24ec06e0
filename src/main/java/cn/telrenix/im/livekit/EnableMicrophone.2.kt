package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant

/**
 * Returns the Boolean from setMicrophoneEnabled(true) without changing it.
 */
private suspend fun enableMicrophone(participant: LocalParticipant): Boolean {
    return participant.setMicrophoneEnabled(true)
}
