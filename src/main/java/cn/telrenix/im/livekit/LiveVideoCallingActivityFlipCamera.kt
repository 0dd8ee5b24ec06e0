/*
 * Flips the camera through the shared manager, and does nothing when no room is set.
 */
package cn.telrenix.im.livekit

internal fun LiveVideoCallingActivity.flipCameraFromRoom() {
    room?.let { LiveKitManagerV2.getInstance().flipCamera(it) }
}
