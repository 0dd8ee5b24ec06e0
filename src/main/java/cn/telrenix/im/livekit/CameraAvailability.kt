package cn.telrenix.im.livekit

import android.util.Log
import android.widget.Toast

import com.chat.base.WKBaseApplication

/**
 * Runs a camera capturer operation, converting a NotImplementedError into null and telling the
 * user that the camera is unavailable.
 */
fun <T> cameraOrNull(operation: () -> T): T? {
    return try {
        operation()
    } catch (unavailable: NotImplementedError) {
        Log.w("CameraAvailability", "Camera capturer unavailable", unavailable)
        // With no application the toast is skipped, but null is still returned.
        WKBaseApplication.getInstance().application?.let {
            Toast.makeText(
                it,
                "摄像头暂不可用，请检查权限或使用语音通话",
                Toast.LENGTH_LONG,
            ).show()
        }
        null
    }
}
