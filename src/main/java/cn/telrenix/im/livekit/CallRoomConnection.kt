/*
 * Connects a LiveKit room and suspends until its state becomes CONNECTED. The connect call and the
 * wait share one timeout.
 */
package cn.telrenix.im.livekit

import io.livekit.android.ConnectOptions
import io.livekit.android.room.Room
import io.livekit.android.util.flow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeout

internal suspend fun connectCallRoom(room: Room, url: String, token: String, timeoutMs: Long) {
    val connected = room::state.flow.map { it == Room.State.CONNECTED }
    awaitCallTransport(timeoutMs, { room.connect(url, token, ConnectOptions()) }, connected)
}

internal suspend fun awaitCallTransport(timeoutMs: Long, connect: suspend () -> Unit, connected: Flow<Boolean>) {
    // Both the connect call and the first connected state must arrive within the timeout.
    withTimeout(timeoutMs) {
        connect()
        // Completes at the first true value. On timeout, withTimeout cancels the block and throws
        // TimeoutCancellationException.
        connected.first { it }
    }
}
