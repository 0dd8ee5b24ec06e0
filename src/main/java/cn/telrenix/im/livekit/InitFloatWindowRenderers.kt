/*
 * Moves the local video track onto the floating-window renderer, detaching it from the main target
 * view only when first is true.
 */
package cn.telrenix.im.livekit

internal fun LiveVideoReceivingActivity.initFloatWindowRenderers(first: Boolean) {
    if (first) {
        mineVideoTrack?.removeRenderer(wkVBinding.targetRender)
    }
    // 避免room为null时，调用crash
    room?.let {
        val mineRender = mineRender ?: return
        it.initVideoRenderer(mineRender)
    }
    mineRender?.clearImage()
    mineVideoTrack?.addRenderer(mineRender!!)
}
