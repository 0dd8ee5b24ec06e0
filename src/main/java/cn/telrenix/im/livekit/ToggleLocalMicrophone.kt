/*
 * Flips the local microphone by reading its current enabled state and requesting the opposite.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant

/**
 * 切换麦克风开关状态
 */
internal suspend fun toggleMicrophone(localParticipant: LocalParticipant) {
    val enabled = localParticipant.isMicrophoneEnabled
    localParticipant.setMicrophoneEnabled(!enabled)
}
