/*
 * Picks one video publication for a remote participant and emits it as a single value.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class InitRemoteFlatMapLatest {
    suspend fun FlowCollector<TrackPublication?>.invoke(pair: Pair<RemoteParticipant, List<Pair<TrackPublication, Track>>>) {
        val participant = pair.first
        // The list is only consulted when neither a screen share nor a camera publication exists,
        // and an empty list then gives null.
        val videoTracks = pair.second
        // Prefer screen share, then camera, then the first known video track.
        val trackPublication = participant.getTrackPublication(Track.Source.SCREEN_SHARE)
            ?: participant.getTrackPublication(Track.Source.CAMERA) ?: videoTracks.firstOrNull()?.first

        // Exactly one value is emitted, and it may be null.
        emitAll(flowOf(trackPublication))
    }
}
