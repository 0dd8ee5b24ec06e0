/*
 * Flips the local camera between on and off, then updates the camera button, the local preview's
 * visibility and the status label to match whatever state the participant actually ends up in.
 */
package cn.telrenix.im.livekit

import android.util.Log
import android.view.View
import android.widget.Toast
import com.chat.base.WKBaseApplication

internal class CameraToggler(private val activity: VideoCallingActivity) {
    suspend fun run() {
        // 摄像头不可用时 setCameraEnabled 会抛 NotImplementedError，捕获后提示用户
        try {
            val newState = !activity.localParticipant.isCameraEnabled
            activity.localParticipant.setCameraEnabled(newState)
        } catch (e: NotImplementedError) {
            Log.w(
                "CameraAvailability", "Camera capturer unavailable", e
            )

            val application = WKBaseApplication.getInstance().application
            if (application != null) {
                Toast.makeText(application, "摄像头暂不可用，请检查权限或使用语音通话", Toast.LENGTH_LONG).show()
            }
        }
        // The state is read again here instead of using newState, so the UI stays correct when the
        // toggle threw. For example, if enabling fails, the state stays false, the button is
        // selected and the preview is hidden.
        activity.ivCameraStatus.isSelected = !activity.localParticipant.isCameraEnabled
        activity.mineRender.visibility =
            if (activity.ivCameraStatus.isSelected) View.GONE else View.VISIBLE

        if (activity.localParticipant.isCameraEnabled) {
            activity.tvCameraStatus.text = "摄像头已开"
        } else {
            activity.tvCameraStatus.text = "摄像头已关"
        }
    }
}
