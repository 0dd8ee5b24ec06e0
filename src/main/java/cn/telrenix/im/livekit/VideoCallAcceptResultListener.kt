/*
 * Handles the server reply to accepting a call: without a token the call ends, otherwise the
 * config is stored and the activity connects.
 */
package cn.telrenix.im.livekit

import cn.telrenix.im.livekit.services.AcceptRes
import cn.telrenix.im.livekit.services.LiveKitModel
import com.chat.base.utils.WKToastUtils

internal class VideoCallAcceptResultListener(
    private val activity: LiveVideoReceivingActivity
) : LiveKitModel.iRoomAcceptListener {
    override fun onResult(code: Int, msg: String?, acceptRes: AcceptRes?) {
        // A null acceptRes also counts as failure; the server message is shown.
        if (acceptRes?.token == null) {
            GGVideoApplication.getInstance().stopRinging()
            activity.exitCalling()
            WKToastUtils.getInstance().showToast(msg)
            return
        }
        LiveKitManagerV2.getInstance().acceptConfig = acceptRes
        activity.onAccept()
        activity.collectEvents(true)
        activity.connect2Room()
    }
}
