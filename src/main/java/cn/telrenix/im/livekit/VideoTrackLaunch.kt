/*
 * Maps each possibly absent track publication to its live track, null when absent, and starts a
 * child coroutine in this scope where the activity collects that flow.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.TrackPublication
import io.livekit.android.util.flow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchVideoTrackCollection(
    videoTrackPubFlow: Flow<TrackPublication?>,
    activity: VideoWaitingActivity,
) {
    val videoTrackFlow = videoTrackPubFlow.flatMapLatestOrNull { it::track.flow }
    launch { activity.collectRemoteVideoTracks(videoTrackFlow) }
}
