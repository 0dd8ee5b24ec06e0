/*
 * Attaches each emitted track in turn; collectLatest cancels an unfinished attach when a newer
 * track arrives.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun VideoCallingActivity.collectVideoTracks(videoTrackFlow: Flow<Track?>) {
    videoTrackFlow.collectLatest { attachMineVideoTrack(it) }
}
