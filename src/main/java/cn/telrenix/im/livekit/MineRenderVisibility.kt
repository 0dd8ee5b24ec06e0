/*
 * Shows the local render view unless muted is true, so a null mute state leaves it visible, and
 * raises it above its siblings.
 */
package cn.telrenix.im.livekit

import android.view.View
import com.chat.base.utils.WKLogUtils

internal fun VideoCallingActivity.applyMineRenderVisibility(muted: Boolean?) {
    WKLogUtils.d("dev - localParticipant videoTrackPubFlow --- $muted")
    mineRender.visibility = if (muted == true) {
        View.INVISIBLE
    } else {
        View.VISIBLE
    }
    mineRender.bringToFront()
}
