/*
 * Enumerates three actions: do nothing, mark the call connected, or request recovery.
 */
package cn.telrenix.im.livekit

enum class CallMediaReadinessAction { NONE, MARK_CONNECTED, REQUEST_RECOVERY }
