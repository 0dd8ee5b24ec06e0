/*
 * Sets each newly emitted track up in targetRender; collectLatest cancels an unfinished setup when
 * a newer track arrives, and null or non-video tracks are passed as null.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

/** 收集作为大窗目标的远端视频轨道并渲染到 targetRender。 */
internal suspend fun LiveVideoReceivingActivity.collectTargetVideo(
    videoTrackFlow: Flow<Track?>
) =
    videoTrackFlow.collectLatest { videoTrack ->
            val track = videoTrack as? VideoTrack
            setupTargetVideoIfNeeded(track, wkVBinding.targetRender)
        }
