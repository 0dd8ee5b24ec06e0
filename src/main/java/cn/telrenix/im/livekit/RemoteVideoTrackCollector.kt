/*
 * Passes each track from the flow to attachTargetVideo, giving null for absent or non-video
 * tracks.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun VideoWaitingActivity.collectRemoteVideoTracks(
    videoTrackFlow: Flow<Track?>
) {
    // collectLatest cancels an unfinished attach when a newer track arrives.
    videoTrackFlow.collectLatest { track: Track? ->
        attachTargetVideo(track as? VideoTrack)
    }
}
