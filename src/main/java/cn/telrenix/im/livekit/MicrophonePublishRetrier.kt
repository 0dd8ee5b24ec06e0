/*
 * Serializes microphone enable, disable and repair through one shared Mutex, so a repair's disable
 * and re-enable cannot interleave with another publish. Each path calls the supplied action,
 * waits, and then confirms the outcome through isEnabled. shouldContinue is checked before and
 * after every suspension, so a newer request that makes it false turns the result into SUPERSEDED.
 * The wait function can be injected and defaults to delay.
 */
package cn.telrenix.im.livekit

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 统一执行次数有限的检查、短延迟、重试，使麦克风的请求状态与实际状态保持一致。
 */
class MicrophonePublishRetrier(
    private val operationMutex: Mutex = Mutex(),
    private val wait: suspend (Long) -> Unit = { delay(it) },
) {

    /**
     * 互斥串行化麦克风生命周期操作；重试之间的等待在锁内执行。
     */
    suspend fun publish(
        enable: suspend () -> Boolean,
        isEnabled: () -> Boolean,
        shouldContinue: () -> Boolean,
    ): MicrophonePublishResult = operationMutex.withLock {
        publishLocked(enable, isEnabled, shouldContinue)
    }

    // Must run with operationMutex already held. Callers inside the lock use this method and not
    // publish, because kotlinx Mutex is not reentrant and taking it again would suspend forever.
    private suspend fun publishLocked(
        enable: suspend () -> Boolean,
        isEnabled: () -> Boolean,
        shouldContinue: () -> Boolean,
    ): MicrophonePublishResult {
        // With MAX_ATTEMPTS 2, the whole sequence is at most two calls to enable.
        repeat(MAX_ATTEMPTS) { attempt ->
            if (!shouldContinue()) return MicrophonePublishResult.SUPERSEDED
            try {
                // A thrown exception here skips the verify step for this attempt, so the catch
                // below turns it into a retry.
                val callReturned = enable()
                if (!shouldContinue()) return MicrophonePublishResult.SUPERSEDED
                // The verify delay doubles with each attempt: attempt 0 waits 300 ms and attempt 1
                // waits 600 ms.
                wait(VERIFY_DELAY_MS shl attempt)
                if (!shouldContinue()) return MicrophonePublishResult.SUPERSEDED
                // Both conditions are needed: enable must return true and the microphone must
                // still report enabled after the wait. Otherwise the loop retries.
                if (callReturned && isEnabled()) return MicrophonePublishResult.PUBLISHED
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that coroutine cancellation still propagates through
                // the broad catch below.
                throw e
            } catch (e: Exception) {
                // 本次尝试失败，直接进入下一次尝试
            }
        }
        // After all attempts fail, the result depends on whether the request is still current. A
        // superseded request is not reported as a failure.
        return when {
            !shouldContinue() -> MicrophonePublishResult.SUPERSEDED
            else -> MicrophonePublishResult.FAILED
        }
    }

    /**
     * 获取 operationMutex 以序列化麦克风生命周期，并转发 disable；等待 VERIFY_DELAY_MS 后确认。
     * 任何失败都返回 false，不重试。
     */
    suspend fun disable(
        disable: suspend () -> Boolean,
        isEnabled: () -> Boolean,
        shouldContinue: () -> Boolean = { true },
    ): Boolean = operationMutex.withLock {
        // The return exits disable itself. withLock releases the mutex on the way out.
        if (!shouldContinue()) return false
        val callReturned = try {
            disable()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return@withLock false
        }
        try {
            if (!shouldContinue()) return@withLock false
            wait(VERIFY_DELAY_MS)
            // The result is true only if the request is still current, disable returned true, and
            // the microphone reads as off after the delay.
            shouldContinue() && callReturned && !isEnabled()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 在同一把 operationMutex 内先停止本地麦克风，等待 VERIFY_DELAY_MS 后，
     * 再重新走标准 publish 路径。
     */
    suspend fun repair(
        disable: suspend () -> Boolean,
        enable: suspend () -> Boolean,
        isEnabled: () -> Boolean,
        shouldContinue: () -> Boolean,
    ): MicrophonePublishResult = operationMutex.withLock {
        // In repair, an exception from disable counts the same as disable returning false.
        if (!shouldContinue()) return MicrophonePublishResult.SUPERSEDED
        val disableCallReturned = try {
            disable()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        if (!shouldContinue()) return MicrophonePublishResult.SUPERSEDED
        wait(VERIFY_DELAY_MS)
        if (!shouldContinue()) return MicrophonePublishResult.SUPERSEDED
        // disable 失败且麦克风仍开启时，不再重新 publish。
        if (!disableCallReturned && isEnabled()) return MicrophonePublishResult.FAILED
        // The publish retries run inside the lock already held by repair.
        publishLocked(enable, isEnabled, shouldContinue)
    }

    private companion object {
        const val MAX_ATTEMPTS = 2
        const val VERIFY_DELAY_MS = 300L
    }
}
