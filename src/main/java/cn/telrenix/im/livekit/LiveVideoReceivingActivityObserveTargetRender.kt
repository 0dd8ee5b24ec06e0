/*
 * Splits a publication flow into the current video track and its muted state, and sends each to
 * the activity.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.TrackPublication
import io.livekit.android.util.flow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

private suspend fun CoroutineScope.observeTargetRender(
    videoTrackPubFlow: Flow<TrackPublication?>,
    activity: LiveVideoReceivingActivity
) {
    // 每次 publication 变化时切换到其 track 的 flow，publication 为空时发出 null
    val videoTrackFlow = videoTrackPubFlow.transformLatest { pub ->
        emitAll(if (pub == null) flowOf(null) else pub::track.flow)
    }
    // Launched as a child so it runs alongside the mute collection below, which suspends this
    // function while the flow is active.
    launch { activity.collectTargetVideo(videoTrackFlow) }

    // A null publication gives a null muted state.
    videoTrackPubFlow.transformLatest { pub ->
        emitAll(if (pub == null) flowOf(null) else pub::muted.flow)
    }.collectLatest { activity.applyMuteVisibility(it) }
}
