/*
 * A suspend function that returns false at once without suspending.
 */
package cn.telrenix.im.livekit

private suspend fun suspendFalse(): Boolean = false
