/*
 * Unbinds track from targetRender and wipes its last shown frame.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.VideoTrack

internal fun LiveVideoCallingActivity.detachRemoteTrack(track: VideoTrack) {
    track.removeRenderer(wkVBinding.targetRender)
    wkVBinding.targetRender.clearImage()
}
