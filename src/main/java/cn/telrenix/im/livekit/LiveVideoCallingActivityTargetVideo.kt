/*
 * Shows a track in the large target view. A track that isn't a VideoTrack is passed on as null.
 */
package cn.telrenix.im.livekit

import cn.telrenix.im.livekit.databinding.ActLiveVideoCallingBinding
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

internal fun LiveVideoCallingActivity.setupTargetVideo(videoTrack: Track?) {
    val targetRender = (wkVBinding as ActLiveVideoCallingBinding).targetRender
    setupTargetVideoIfNeeded(videoTrack as? VideoTrack, targetRender)
}
