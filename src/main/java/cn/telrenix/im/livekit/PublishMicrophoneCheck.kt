/*
 * Reports whether a microphone publish is still wanted: the room is current, the microphone is
 * desired on, and the session's microphone operation id still equals the one captured here.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

private class PublishMicrophoneCheck(private val activity: LiveVideoCallingActivity, private val currentRoom: Room, private val operationId: Long) : Function0<Boolean> {
    override fun invoke(): Boolean = activity.isCurrentRoom(currentRoom) &&
        activity.microphoneDesiredEnabled &&
        activity.getAudioRepairSession().microphoneOperationId == operationId
}
