package cn.telrenix.im.livekit

import androidx.lifecycle.LiveData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Exposes the LiveData interface to UI observers without leaking a mutable instance. */
private fun <T> LiveData<T>.hide(): LiveData<T> = this

/** Immutable view over a private StateFlow backing store. */
private fun <T> MutableStateFlow<T>.hide(): StateFlow<T> = this

/** Read-only view over a flow. */
private fun <T> Flow<T>.hide(): Flow<T> = this
