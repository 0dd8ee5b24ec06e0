/*
 * Ignores a successful response; a failure only logs its code as a warning, dropping the message,
 * with no retry or state change.
 */
package cn.telrenix.im.livekit

import android.util.Log
import com.chat.base.net.IRequestResultListener
import com.chat.base.net.entity.CommonResponse

internal class IncomingTimeoutResponseListener : IRequestResultListener<CommonResponse?> {
    override fun onSuccess(result: CommonResponse?) = Unit

    override fun onFail(code: Int, msg: String?) {
        Log.w("LianyuCall", "incoming timeout response failed: ${code}")
    }
}
