/*
 * Re-attaches the local video track to the small self-view renderer. When full is true, it first
 * detaches the track from the large target view.
 */
package cn.telrenix.im.livekit

import cn.telrenix.im.livekit.databinding.ActLiveVideoCallingBinding

internal fun LiveVideoCallingActivity.refreshFloatWindow(full: Boolean) {
    val mineTrack = mineVideoTrack
    if (full && mineTrack != null) {
        val targetRenderer = (wkVBinding as ActLiveVideoCallingBinding).targetRender
        mineTrack.removeRenderer(targetRenderer)
    }
    // When a room exists but mineRender is null, this returns before the renderer is cleared or
    // attached.
    room?.initVideoRenderer(mineRender ?: return)
    mineRender?.clearImage()
    mineVideoTrack?.addRenderer(mineRender!!)
}
