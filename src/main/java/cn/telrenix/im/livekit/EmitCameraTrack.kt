/*
 * Picks which video track publication to show and emits it as a single value into the caller's
 * collector.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * 发送摄像头轨道
 */
internal suspend fun emitCameraTrack(
    flowCollector: FlowCollector<TrackPublication?>,
    pair: Pair<LocalParticipant, List<Pair<TrackPublication, Track>>>
) {
    val localParticipant = pair.first
    val videoTracks = pair.second
    // The local camera publication wins; otherwise the first pair's publication is used, so null
    // is emitted only when both are absent.
    val tp = localParticipant.getTrackPublication(Track.Source.CAMERA)
        ?: videoTracks.firstOrNull()?.first
    flowCollector.emitAll(flowOf(tp))
}
