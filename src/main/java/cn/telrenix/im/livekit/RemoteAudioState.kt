/*
 * Immutable snapshot of a remote peer's audio presence, subscription and mute state.
 */
package cn.telrenix.im.livekit

data class RemoteAudioState(
    val peerPresent: Boolean,
    val subscribed: Boolean,
    val muted: Boolean?,
    val canResubscribe: Boolean
)
