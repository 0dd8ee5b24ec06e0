/*
 * Turns off the local microphone and returns the SDK call's Boolean result.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant

internal suspend fun disableMicrophoneForRepair(participant: LocalParticipant): Boolean {
    return participant.setMicrophoneEnabled(false)
}
