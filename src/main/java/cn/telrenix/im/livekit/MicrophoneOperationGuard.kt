/*
 * Answers whether a microphone operation is still current: same room, microphone still wanted, and
 * an unchanged id.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

internal class MicrophoneOperationGuard(
    private val activity: LiveVideoReceivingActivity,
    private val currentRoom: Room,
    private val operationId: Long
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Checks short-circuit left to right.
        return activity.isCurrentRoom(currentRoom) &&
                activity.microphoneDesiredEnabled &&
                activity.audioRepairSession.microphoneOperationId == operationId
    }
}
