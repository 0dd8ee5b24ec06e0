/*
 * Switches the local camera on or off, then refreshes the action status.
 */
package cn.telrenix.im.livekit

import android.util.Log
import android.widget.Toast
import com.chat.base.WKBaseApplication

internal suspend fun LiveVideoReceivingActivity.toggleCamera() {
    val localParticipant = localParticipant ?: return
    try {
        // Only NotImplementedError, logged as an unavailable capturer, is handled with a toast;
        // any other failure is rethrown.
        runCatching {
            val enabled = localParticipant.isCameraEnabled
            localParticipant.setCameraEnabled(
                !enabled
            )
        }.onFailure { error ->
            if (error is NotImplementedError) {
                Log.w("CameraAvailability", "Camera capturer unavailable", error)
                // No toast is shown when there is no application instance.
                WKBaseApplication.getInstance().application?.let { app ->
                    Toast.makeText(
                        app,
                        "摄像头暂不可用，请检查权限或使用语音通话",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                throw error
            }
        }
        syncActionStatus()
    } finally {
        // The delayed sync runs even when an error is rethrown.
        syncActionStatusLater(200)
    }
}
