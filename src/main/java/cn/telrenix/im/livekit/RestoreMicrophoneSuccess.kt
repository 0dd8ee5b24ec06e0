/*
 * Turns the local microphone off and returns the SDK call's Boolean result.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant

private suspend fun restoreMicrophoneSuccess(participant: LocalParticipant): Boolean =
    participant.setMicrophoneEnabled(false)
