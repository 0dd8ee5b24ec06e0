/*
 * Attaches the local user's video to the activity: each publication is expanded by
 * collectVideoTrack, and every resulting value goes to attachMineVideoTrack.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.transformLatest

internal class InitMineVideoCollector(
    private val videoTrackPubFlow: Flow<TrackPublication?>,
    private val activity: VideoCallingActivity
) {
    suspend fun collect() {
        // Both operators drop unfinished work for the previous publication once a newer one
        // arrives.
        videoTrackPubFlow.transformLatest { collectVideoTrack(it) }
            .collectLatest { activity.attachMineVideoTrack(it) }
    }
}
