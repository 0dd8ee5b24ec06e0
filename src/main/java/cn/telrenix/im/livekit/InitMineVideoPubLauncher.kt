/*
 * Turns a stream of video publications into a stream of their tracks and attaches each one from a
 * coroutine launched on scope, without waiting for it.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

internal fun VideoCallingActivity.launchVideoTrackCollection(
    scope: CoroutineScope,
    videoTrackPubFlow: Flow<TrackPublication?>,
) {
    val videoTrackFlow = videoTrackPubFlow
        .transformLatest { collectVideoTrack(it) }

    scope.launch { collectVideoTracks(videoTrackFlow) }
}
