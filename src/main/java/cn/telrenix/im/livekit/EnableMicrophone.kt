/*
 * Turns on the local participant's microphone and returns the Boolean that setMicrophoneEnabled
 * reports.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant

suspend fun enableMicrophone(participant: LocalParticipant): Boolean =
    participant.setMicrophoneEnabled(true)
