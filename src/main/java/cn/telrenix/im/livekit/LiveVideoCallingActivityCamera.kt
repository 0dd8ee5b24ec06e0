/*
 * Toggles the local camera on or off. A device with no camera capturer gets a toast instead of a
 * crash.
 */
package cn.telrenix.im.livekit

import android.util.Log
import android.widget.Toast
import com.chat.base.WKBaseApplication

internal suspend fun LiveVideoCallingActivity.toggleCamera() {
    val participant = localParticipant ?: return
    try {
        participant.setCameraEnabled(!participant.isCameraEnabled)
    } catch (e: NotImplementedError) {
        // No camera capturer on this device
        Log.w("CameraAvailability", "Camera capturer unavailable", e)
        WKBaseApplication.getInstance().application?.let {
            Toast.makeText(it, "摄像头暂不可用，请检查权限或使用语音通话", Toast.LENGTH_LONG).show()
        }
    } finally {
        // Runs whether the toggle succeeded or threw, so after 200 ms the call buttons reflect the
        // camera's real state.
        syncActionStatusLater(200)
    }
}
