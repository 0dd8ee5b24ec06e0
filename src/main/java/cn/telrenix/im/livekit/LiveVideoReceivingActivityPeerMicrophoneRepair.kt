/*
 * Republishes the local microphone for one room by turning it off and on through
 * microphonePublishRetrier, counting success as a present microphone publication and stopping once
 * the room or operation id changes.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track

private suspend fun LiveVideoReceivingActivity.runPeerMicrophoneRepair(
    expectedRoom: Room,
    operationId: Long
) {
    val localParticipant = expectedRoom.localParticipant
    val result = microphonePublishRetrier.repair(
        { localParticipant.setMicrophoneEnabled(false) },
        { localParticipant.setMicrophoneEnabled(true) },
        { localParticipant.getTrackPublication(Track.Source.MICROPHONE) != null },
        { isCurrentRoom(expectedRoom) && audioRepairSession.microphoneOperationId == operationId }
    )
    // Drops the result if another room or a newer operation took over meanwhile, so a stale
    // outcome cannot overwrite session state.
    if (!isCurrentRoom(expectedRoom) || audioRepairSession.microphoneOperationId != operationId) return
    // A superseded result leaves the failure flag unchanged.
    if (result != MicrophonePublishResult.SUPERSEDED) {
        audioRepairSession.microphoneOperationFailed = result == MicrophonePublishResult.FAILED
    }
    RtcDiagnostics.report(
        applicationContext,
        LiveKitManagerV2.getInstance().roomName,
        if (result == MicrophonePublishResult.PUBLISHED) "peer_microphone_repair_completed" else "peer_microphone_repair_failed",
        "connected",
        result.name.lowercase()
    )
    syncActionStatusLater(200)
}
