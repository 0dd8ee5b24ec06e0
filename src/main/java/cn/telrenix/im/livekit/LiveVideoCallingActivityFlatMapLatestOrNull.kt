package cn.telrenix.im.livekit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

/** 值为 null 时不调用 transform，直接发出单个 null */
private fun <T, R> Flow<T?>.flatMapLatestOrNull(transform: suspend (T) -> Flow<R?>): Flow<R?> =
    transformLatest { value -> emitAll(if (value == null) flowOf(null) else transform(value)) }
