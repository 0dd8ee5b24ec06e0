/*
 * Attaches a resolved track and waits for its first frame, detaching and pausing between failed
 * attempts. shouldContinue is checked before and after every attempt, and the result is SUPERSEDED
 * once it turns false. A null track skips attach but still uses up an attempt.
 */
package cn.telrenix.im.livekit

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Binds a video track, retrying until its first frame has rendered. */
internal class VideoTrackBindingRetrier<T>(
    private val maxAttempts: Int = 3,
    private val retryDelayMs: Long = 300,
    private val wait: suspend (Long) -> Unit = { delay(it) },
) {
    init {
        require(maxAttempts > 0)
    }

    suspend fun bind(
        resolveTrack: () -> T?,
        attach: suspend (T) -> Unit,
        detach: suspend (T) -> Unit,
        awaitFirstFrame: suspend (T) -> Boolean,
        shouldContinue: () -> Boolean,
    ): VideoTrackBindingResult {
        repeat(maxAttempts) { attempt ->
            if (!shouldContinue()) return VideoTrackBindingResult.SUPERSEDED

            val track = resolveTrack()
            if (track != null) {
                attach(track)
                val rendered = try {
                    awaitFirstFrame(track)
                } catch (e: CancellationException) {
                    // If the wait is cancelled, the track is still detached, under NonCancellable
                    // so that suspend call can run, before the cancellation is rethrown.
                    withContext(NonCancellable) { detach(track) }
                    throw e
                }
                if (rendered) return VideoTrackBindingResult.RENDERED

                // A track that produced no frame is detached again before the next attempt.
                detach(track)
            }
            if (!shouldContinue()) return VideoTrackBindingResult.SUPERSEDED
            // The last attempt gets no pause: with the defaults, three attempts wait at most
            // twice, 600 ms in all.
            if (attempt < maxAttempts - 1) wait(retryDelayMs)
        }
        return VideoTrackBindingResult.FAILED
    }
}
