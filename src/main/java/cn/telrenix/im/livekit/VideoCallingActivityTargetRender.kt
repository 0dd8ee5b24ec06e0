/*
 * Binds the peer's current video track to the activity's targetRender and hides that view while
 * the peer's video publication is muted. Both functions follow only the latest publication from
 * the given flow, so a new publication replaces the work done for the old one.
 */
package cn.telrenix.im.livekit

import android.view.View
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.util.flow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
private fun CoroutineScope.renderTargetVideoTracks(
    videoTrackPubFlow: Flow<TrackPublication?>,
    activity: VideoCallingActivity
) {
    val videoTrackFlow = videoTrackPubFlow.flatMapLatestOrNull { it::track.flow }

    launch {
        videoTrackFlow.collectLatest { track ->
            if (track == null || track !is VideoTrack) {
                // collectLatest cancels the previous block before this runs, so a missing or
                // non-video track leaves no renderer attached.
                return@collectLatest
            }
            val render = activity.targetRender
            track.addRenderer(render)
            try {
                // Keeps the renderer on this track until a newer track or scope cancellation
                // arrives; the finally block then detaches it.
                awaitCancellation()
            } finally {
                track.removeRenderer(render)
            }
        }
    }
}

@OptIn(ExperimentalCoroutinesApi::class)
private suspend fun VideoCallingActivity.observeTargetMuted(
    videoTrackPubFlow: Flow<TrackPublication?>
) {
    val targetMutedFlow = videoTrackPubFlow.flatMapLatestOrNull { pub ->
        pub::muted.flow
    }
    // Any value but true, including null, shows the view.
    targetMutedFlow
        .collectLatest { muted ->
            targetRender.visibility = if (muted == true) View.INVISIBLE else View.VISIBLE
        }
}
