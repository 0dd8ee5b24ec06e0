/*
 * Prepares local call media. For video calls (callType 1) it initializes the target renderer,
 * reuses the participant's video track or creates and starts a default one, and renders that track
 * on the same view. Both branches then select the preferred audio output and sync action status.
 */
package cn.telrenix.im.livekit

import android.util.Log
import android.widget.Toast
import com.chat.base.WKBaseApplication
import io.livekit.android.room.track.LocalVideoTrack

private fun LiveVideoCallingActivity.setUpCallMedia() {
    try {
        if (callType == 1) {
            room?.initVideoRenderer(wkVBinding.targetRender)

            val videoTrack = localParticipant?.let {
                LiveKitManagerV2.getInstance().getVideoTrack(it)
            }
            // A NotImplementedError from track creation means there is no camera capturer; the
            // call continues with mineVideoTrack null, so startCapture and addRenderer are
            // skipped.
            if (videoTrack == null) {
                mineVideoTrack = try {
                    localParticipant?.getOrCreateDefaultVideoTrack()
                } catch (capturerError: NotImplementedError) {
                    // No camera capturer available: keep the call alive without local video
                    Log.w("CameraAvailability", "Camera capturer unavailable", capturerError)
                    WKBaseApplication.getInstance().application?.let {
                        Toast.makeText(
                            it,
                            "摄像头暂不可用，请检查权限或使用语音通话",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                    null
                }
                mineVideoTrack?.startCapture()
            } else {
                mineVideoTrack = videoTrack as LocalVideoTrack
            }
            // 播放本地视频
            mineVideoTrack?.addRenderer(wkVBinding.targetRender)
            callAudioRouter.selectPreferredOutput()
            syncActionStatus()
        } else {
            callAudioRouter.selectPreferredOutput()
            syncActionStatus()
        }
    } catch (e: Exception) {
        // Exceptions are only printed, so the call keeps running after a failed setup step.
        e.printStackTrace()
    }
}
