/*
 * Starts an outgoing call: it rings, asks the server to create a room, and, once a token arrives,
 * stores the room config and name, starts collecting events and connects. A missing response or
 * token exits and shows the server message. A 70-second timer then exits unless a remote
 * participant has joined or an exit is already underway.
 */
package cn.telrenix.im.livekit

import androidx.lifecycle.lifecycleScope
import cn.telrenix.im.livekit.services.CreateRoomRes
import cn.telrenix.im.livekit.services.LiveKitModel
import com.chat.base.utils.WKLogUtils
import com.chat.base.utils.WKToastUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun LiveVideoCallingActivity.startRoomCreation() {
    // 拨打电话时开启响铃
    GGVideoApplication.getInstance().playRinging()
    LiveKitModel.getInstance().createRoom(channelId, channelType, callType, inviteUIDs, object : LiveKitModel.iRoomCreateListener {
        override fun onResult(code: Int, msg: String?, createRoomRes: CreateRoomRes?) {
            if (createRoomRes == null || createRoomRes.token == null) {
                exitCalling()
                WKToastUtils.getInstance().showToast(msg)
                return
            }
            LiveKitManagerV2.getInstance().roomConfig = createRoomRes
            LiveKitManagerV2.getInstance().roomName = createRoomRes.room_name
            collectEvents()
            connect2Room()
            // 70秒未接听自动取消通话
            lifecycleScope.launch {
                // The timer runs in lifecycleScope, so it is cancelled if the activity is
                // destroyed first.
                delay(70000)
                if (!hasRemoteParticipantJoined && !isExiting) {
                    WKLogUtils.d("LiveVideoCallingActivity invite timed out")
                    exitCalling()
                }
            }
        }
    })
}
