package cn.telrenix.im.livekit

enum class PeerGraceAction { NONE, RECOVERED, END_CALL }

/**
 * Outcome of a peer-disconnect grace timer: NONE when the disconnect marker has changed since the timer
 * started (the peer rejoined or a newer timer owns it), RECOVERED when the room is connected with a peer in it,
 * END_CALL otherwise.
 */
fun peerGraceAction(
    disconnectedAt: Long,
    currentDisconnectedAt: Long,
    connected: Boolean,
    hasRemote: Boolean,
): PeerGraceAction = when {
    disconnectedAt != currentDisconnectedAt -> PeerGraceAction.NONE
    connected && hasRemote -> PeerGraceAction.RECOVERED
    else -> PeerGraceAction.END_CALL
}
