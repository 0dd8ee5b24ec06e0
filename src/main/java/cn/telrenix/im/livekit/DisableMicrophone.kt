/*
 * Turns the participant's microphone off and returns the Boolean result of the SDK call.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant

private suspend fun disableMicrophone(participant: LocalParticipant): Boolean {
    return participant.setMicrophoneEnabled(false)
}
