package cn.telrenix.im.livekit

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/**
 * Like [flatMapLatest], but a null upstream value is mapped to a single null emission
 * instead of being passed to [transform].
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal inline fun <T, R> Flow<T?>.flatMapLatestOrNull(
    crossinline transform: suspend (value: T & Any) -> Flow<R>
): Flow<R?> {
    return flatMapLatest { value ->
        if (value == null) {
            // This emits null rather than an empty flow, so collectors still see the value turn
            // null once the previous inner flow is cancelled.
            flowOf(null)
        } else {
            transform(value)
        }
    }
}
