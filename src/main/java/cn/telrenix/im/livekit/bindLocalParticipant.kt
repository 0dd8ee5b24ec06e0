/*
 * Caches the room's local participant and its video track, then sets up the float window.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.LocalVideoTrack

private fun LiveVideoCallingActivity.bindLocalParticipant() {
    localParticipant = room?.localParticipant
    mineVideoTrack = localParticipant?.let { LiveKitManagerV2.getInstance().getVideoTrack(it) } as LocalVideoTrack?
    initFloatWindow(false)
}
