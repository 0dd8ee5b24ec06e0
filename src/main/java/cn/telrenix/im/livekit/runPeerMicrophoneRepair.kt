/*
 * Republishes the local microphone by having the retrier disable and re-enable it. The retrier
 * keeps going only while this room and operation id are still current. The function then records
 * the outcome, reports it and calls syncActionStatusLater.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

private suspend fun LiveVideoCallingActivity.runPeerMicrophoneRepair(expectedRoom: Room, operationId: Long) {
    val participant = expectedRoom.localParticipant
    val result = microphonePublishRetrier.repair(
        disable = { participant.setMicrophoneEnabled(false) },
        enable = { participant.setMicrophoneEnabled(true) },
        isEnabled = { participant.isMicrophoneEnabled },
        shouldContinue = {
            getAudioRepairSession().isCurrent(expectedRoom) &&
                isCurrentRoom(expectedRoom) &&
                getAudioRepairSession().microphoneOperationId == operationId
        },
    )
    // If the room changed or a newer operation started, that newer session state must not be
    // overwritten.
    if (!isCurrentRoom(expectedRoom) || getAudioRepairSession().microphoneOperationId != operationId) return
    // SUPERSEDED keeps the previous failed flag; every other result sets it true only for FAILED.
    if (result != MicrophonePublishResult.SUPERSEDED) {
        getAudioRepairSession().microphoneOperationFailed = result == MicrophonePublishResult.FAILED
    }
    RtcDiagnostics.report(
        applicationContext,
        LiveKitManagerV2.getInstance().roomName,
        if (result == MicrophonePublishResult.PUBLISHED) "peer_microphone_repair_completed" else "peer_microphone_repair_failed",
        "connected",
        result.name.lowercase(),
    )
    syncActionStatusLater(200)
}
