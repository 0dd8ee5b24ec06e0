package cn.telrenix.im.livekit

import io.livekit.android.room.track.VideoTrack

/**
 * 等待远端轨道首帧
 */
private suspend fun LiveVideoCallingActivity.awaitRemoteFrame(
    track: VideoTrack,
): Boolean = awaitFirstRemoteVideoFrame(track)
