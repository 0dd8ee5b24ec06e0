/*
 * Forwards each remote track to the activity's target video view.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

internal class InitRemoteVideoTrackCollector(
    private val videoTrackFlow: Flow<Track?>,
    private val activity: VideoCallingActivity
) {
    suspend fun collect() {
        // A null track or one that is not a VideoTrack reaches attachTargetVideo as null.
        videoTrackFlow.collectLatest { videoTrack -> activity.attachTargetVideo(videoTrack as? VideoTrack) }
    }
}
