/*
 * Flips the camera through the manager, but only while a room exists.
 */
package cn.telrenix.im.livekit

internal fun LiveVideoReceivingActivity.flipCameraFromRoom() {
    room?.let {
        LiveKitManagerV2.getInstance().flipCamera(it)
    }
}
