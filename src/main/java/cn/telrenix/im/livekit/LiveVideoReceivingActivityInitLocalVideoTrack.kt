/*
 * Gets the local camera track, either from LiveKitManagerV2 or by creating one and starting
 * capture, and stores it in the shared mineVideoTrack field. It publishes the track only when
 * needPub is true. After publishing, it binds call audio routing to the room, selects the
 * preferred output and refreshes the action status. That audio step runs only when a track exists,
 * needPub is true and the earlier steps did not throw.
 */
package cn.telrenix.im.livekit

import android.util.Log
import android.widget.Toast
import com.chat.base.WKBaseApplication
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.LocalVideoTrack

/**
 * 初始化本地摄像头轨道：创建或复用视频轨道并按需发布。
 */
internal suspend fun LiveVideoReceivingActivity.initLocalVideoTrack(lp: LocalParticipant, needPub:Boolean) {
    try {
        val getVideoTrack= LiveKitManagerV2.getInstance().getVideoTrack(lp)
        if (getVideoTrack==null) {
            mineVideoTrack =
                    try {
                        lp.createVideoTrack()
                    } catch (e: NotImplementedError) {
                        Log.w(
                                "CameraAvailability",
                                "Camera capturer unavailable",
                                e,
                        )
                        WKBaseApplication.getInstance().application?.let { context ->
                            Toast.makeText(
                                            context,
                                            "摄像头暂不可用，请检查权限或使用语音通话",
                                            Toast.LENGTH_LONG,
                                    )
                                    .show()
                        }
                        null
                    }
            mineVideoTrack?.startCapture()
        } else {
            mineVideoTrack=getVideoTrack as LocalVideoTrack
        }

        if (mineVideoTrack!=null&&needPub) {
            lp.publishVideoTrack(mineVideoTrack!!)
        }else
            return

    } catch (e: Exception) {
        e.printStackTrace()
        return
    }
    try {
            callAudioRouter.bind(room)
            callAudioRouter.selectPreferredOutput()
            syncActionStatus()
        } catch (e: Exception) {
            e.printStackTrace()
        }
}
