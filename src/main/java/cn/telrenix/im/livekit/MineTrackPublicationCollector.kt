/*
 * Shows the local video: each incoming publication is turned into a flow of its current track, and
 * every track value goes to attachMineVideo, with non-video tracks passed as null.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.util.flow
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

@ExperimentalCoroutinesApi
suspend fun VideoWaitingActivity.collectMineTrackPublications(videoTrackPubFlow: Flow<TrackPublication>) {

    // transformLatest cancels the previous publication's track flow when a new publication
    // arrives, so only the newest one is followed.
    videoTrackPubFlow.transformLatest { pub ->
        // Follow the publication's track, or emit a single null when there is no publication
        emitAll(pub?.let { it::track.flow } ?: flowOf(null))
    }.collectLatest { track: Track? ->
        attachMineVideo(track as? VideoTrack)
    }
}
