/*
 * Reacts to the permission prompt for an incoming video call: once granted, it marks the call
 * accepted, cancels the ring timeout, stops ringing and asks the server to accept.
 */
package cn.telrenix.im.livekit

import cn.telrenix.im.livekit.services.LiveKitModel
import com.chat.base.utils.WKPermissions

internal class VideoCallPermissionListener(
    private val activity: LiveVideoReceivingActivity
) : WKPermissions.IPermissionResult {
    override fun onResult(result: Boolean) {
        // A denial changes nothing here.
        if (result) {
            activity.hasAccept = true
            activity.incomingTimeoutJob?.cancel()
            GGVideoApplication.getInstance().stopRinging()
            LiveKitModel.getInstance().videoCallAccept(activity.roomName, VideoCallAcceptResultListener(activity))
        }
    }

    override fun clickResult(isCancel: Boolean) = Unit
}
