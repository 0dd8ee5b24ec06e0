/*
 * Attaches the local video track to the activity as the watched publication or its track changes:
 * each publication becomes a flow of its track, and every emitted track goes to attachMineVideo.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.util.flow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

suspend fun VideoWaitingActivity.initMineVideoTracks(videoTrackPubFlow: Flow<TrackPublication?>) {
    videoTrackPubFlow
        .transformLatest { videoTrackPublication ->
            val videoTrackFlow = if(videoTrackPublication == null) flowOf(null) else videoTrackPublication::track.flow
            emitAll(videoTrackFlow)
        }.let {
            // coroutineScope keeps this function suspended until the launched collector ends.
            coroutineScope {
                launch {
                    it.collectLatest {
                        // A null publication or a non-video track attaches null.
                        attachMineVideo(it as? VideoTrack)
                    }
                }
            }
        }
}
