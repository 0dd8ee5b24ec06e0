/*
 * Turns the local camera off once the participant is ready, then syncs action status immediately
 * and again later.
 */
package cn.telrenix.im.livekit

internal suspend fun LiveVideoReceivingActivity.setCameraOffAndSync() {
    if (!ensureLocalParticipantReady()) return
    val localParticipant = localParticipant
    // Status is still synced when no participant exists.
    if (localParticipant == null) {
        syncActionStatus()
        syncActionStatusLater()
    } else {
        localParticipant.setCameraEnabled(false)
        syncActionStatus()
        syncActionStatusLater()
    }
}
