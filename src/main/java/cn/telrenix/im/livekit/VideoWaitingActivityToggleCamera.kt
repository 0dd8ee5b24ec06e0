/*
 * Toggles the local camera, then refreshes the camera icon and label. It does this from the
 * participant's state after the attempt, so a failed toggle leaves the UI showing the unchanged
 * state.
 */
package cn.telrenix.im.livekit

import android.util.Log
import android.widget.Toast
import com.chat.base.WKBaseApplication
import io.livekit.android.room.participant.LocalParticipant

internal suspend fun VideoWaitingActivity.toggleCamera(localParticipant: LocalParticipant) {
    try {
        localParticipant.setCameraEnabled(!localParticipant.isCameraEnabled)
    } catch (e: NotImplementedError) {
        // 摄像头采集器不可用时抛出，提示用户而不中断流程
        Log.w("CameraAvailability", "Camera capturer unavailable", e)
        // With no application context, the toast is skipped and only the warning is logged.
        WKBaseApplication.getInstance().application?.let { ctx ->
            Toast.makeText(ctx, "摄像头暂不可用，请检查权限或使用语音通话", Toast.LENGTH_LONG).show()
        }
    }
    // The icon is selected when the camera ends up off.
    ivCameraStatus.isSelected = !localParticipant.isCameraEnabled
    if (localParticipant.isCameraEnabled) {
        tvCameraStatus.text = "摄像头已开"
    } else {
        tvCameraStatus.text = "摄像头已关"
    }
}
