/*
 * Emits one publication for the participant: its camera publication if it has one, otherwise the
 * first publication in the supplied list.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** 发射相机轨道发布：优先相机源，否则取第一路视频发布。 */
internal suspend fun FlowCollector<TrackPublication?>.emitCameraTrackPublication(
    element: Pair<RemoteParticipant, List<Pair<TrackPublication, Track?>>>
) {
    // If the participant has no camera publication and the list is empty, null is emitted.
    val camera = element.first.getTrackPublication(Track.Source.CAMERA)
            ?: element.second.firstOrNull()?.first
    emitAll(flowOf(camera))
}
