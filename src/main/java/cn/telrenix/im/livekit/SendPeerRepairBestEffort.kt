package cn.telrenix.im.livekit

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/** Runs [send] within [timeoutMs]; returns false on timeout or failure, rethrowing only real cancellation. */
suspend fun sendPeerRepairBestEffort(timeoutMs: Long, send: suspend () -> Unit): Boolean = try {
    withTimeoutOrNull(timeoutMs) {
        send()
        true
    } ?: false
} catch (error: CancellationException) {
    // A CancellationException thrown by send while this coroutine is still active is treated as
    // failure. It is rethrown only if this coroutine itself is cancelled.
    coroutineContext.ensureActive()
    false
} catch (error: Exception) {
    false
}
