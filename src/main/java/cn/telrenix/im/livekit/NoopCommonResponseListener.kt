/*
 * Request listener that ignores both success and failure, for calls whose outcome is not needed.
 */
package cn.telrenix.im.livekit

import com.chat.base.net.IRequestResultListener
import com.chat.base.net.entity.CommonResponse

private class NoopCommonResponseListener : IRequestResultListener<CommonResponse> {
    override fun onSuccess(result: CommonResponse?) = Unit
    override fun onFail(code: Int, msg: String?) = Unit
}
