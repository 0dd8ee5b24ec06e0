/*
 * Switches targetRender to a new remote video track, unbinding the previous one first so only one
 * track feeds it.
 */
package cn.telrenix.im.livekit

import android.view.View

import io.livekit.android.room.track.VideoTrack

internal fun LiveVideoCallingActivity.attachRemoteTrack(track: VideoTrack) {
    targetVideoTrack?.removeRenderer(wkVBinding.targetRender)
    targetVideoTrack = track
    wkVBinding.targetRender.clearImage()
    // Removing before adding avoids binding the renderer twice when track is already attached.
    track.removeRenderer(wkVBinding.targetRender)
    track.addRenderer(wkVBinding.targetRender)
    wkVBinding.targetRender.visibility = View.VISIBLE
}
