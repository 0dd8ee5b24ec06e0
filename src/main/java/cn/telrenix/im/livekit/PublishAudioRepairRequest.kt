/*
 * Sends a reliable audio-repair request as room data, but only when exactly one remote participant
 * is present and the request budget allows it.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability

internal suspend fun publishAudioRepairRequest(expectedRoom: Room, activity: LiveVideoCallingActivity) {
    if (expectedRoom.remoteParticipants.size != 1) return
    // The budget is checked after the size test, so a room that is skipped spends no budget.
    if (!activity.getAudioRepairSession().requestBudget.tryAcquire()) return
    expectedRoom.localParticipant.publishData(
        CallAudioRepairProtocol.requestPayload,
        DataPublishReliability.RELIABLE,
        "changji.call.audio-repair.v1",
    )
}
