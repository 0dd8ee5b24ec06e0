/*
 * Picks one publication for a remote participant and emits it to the receiving collector as a
 * single value.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Prefers screen share, then camera, then the first subscribed video track
private suspend fun FlowCollector<TrackPublication?>.selectRemoteTrackPublication(
        pair: Pair<RemoteParticipant, List<Pair<TrackPublication, Track>>>
) {

    // flowOf yields a one-element flow; if neither source is published and the list is empty, the
    // emitted value is null.
    emitAll(flowOf<TrackPublication?>(pair.let { (p, t) ->
        p.getTrackPublication(Track.Source.SCREEN_SHARE)
                ?: p.getTrackPublication(Track.Source.CAMERA) ?: t.firstOrNull()?.first
    }))
}
