package cn.telrenix.im.livekit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

/**
 * Like flatMapLatest, but emits null while the upstream value is null instead of calling [transform].
 */
private fun <T, R> Flow<T?>.flatMapLatestOrNull(
    transform: suspend (T) -> Flow<R?>,
): Flow<R?> = transformLatest { value -> emitAll(value?.let { transform(it) } ?: flowOf<R?>(null)) }
