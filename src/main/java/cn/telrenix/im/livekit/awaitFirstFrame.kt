package cn.telrenix.im.livekit

import kotlinx.coroutines.CompletableDeferred

/**
 * 等待首帧
 * @return 首帧到达后返回 true
 */
private suspend fun awaitFirstFrame(firstFrame: CompletableDeferred<Unit>): Boolean {
    // 挂起直到首帧信号完成
    firstFrame.await()
    // Never false: a failed or cancelled deferred makes await throw instead.
    return true
}
