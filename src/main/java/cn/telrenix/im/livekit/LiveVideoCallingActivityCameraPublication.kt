/*
 * Turns a participant and its list of video tracks into a one-item flow holding the publication to
 * display, for use inside a flow transform.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Prefers the camera publication, falling back to the first video track
internal suspend fun FlowCollector<TrackPublication?>.collectCameraPublication(
    pair: Pair<Participant?, List<Pair<TrackPublication, Track>>>
) {
    // Throws NullPointerException when no participant was paired in, so the upstream must always
    // supply one.
    val participant = pair.first!!
    val videoTracks = pair.second
    // Emits exactly one value, and that value is null when there is no camera publication and the
    // track list is empty.
    emitAll(
        flowOf(
            participant.getTrackPublication(Track.Source.CAMERA)
                ?: videoTracks.firstOrNull()?.first
        )
    )
}
