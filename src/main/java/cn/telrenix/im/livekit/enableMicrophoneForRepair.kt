/*
 * Turns on the local microphone and returns the SDK call's Boolean result.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant

internal suspend fun enableMicrophoneForRepair(participant: LocalParticipant): Boolean {
    return participant.setMicrophoneEnabled(true)
}
