/*
 * Works as a flatMap step that turns a (local participant, video tracks) pair into one emission of
 * the publication to use for the local preview.
 */
package cn.telrenix.im.livekit

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class InitMineFlatMapTransform() {

    suspend fun transform(
        collector: FlowCollector<io.livekit.android.room.track.TrackPublication?>,
        value: Pair<io.livekit.android.room.participant.LocalParticipant, List<Pair<io.livekit.android.room.track.TrackPublication, io.livekit.android.room.track.Track>>>
    ) {
        val participant = value.first
        val videoTracks = value.second
        // 优先选择 CAMERA；没有时退化为第一个本地视频 track
        val publication = participant.getTrackPublication(io.livekit.android.room.track.Track.Source.CAMERA)
            ?: videoTracks.firstOrNull()?.first
        // Wrapping a single value in flowOf gives exactly one emission per input pair. That value
        // is null when the participant has no camera publication and the list is empty.
        collector.emitAll(
            flowOf(
                publication
            )
        )
    }
}
