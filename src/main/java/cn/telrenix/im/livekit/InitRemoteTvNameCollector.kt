/*
 * Keeps the activity's name label in step with the target participant's identity.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.util.flow
import kotlin.jvm.internal.Ref

internal class InitRemoteTvNameCollector(
    private val targetParticipant: Ref.ObjectRef<RemoteParticipant>,
    private val activity: VideoCallingActivity
) {
    suspend fun collect() {
        // The participant is read once when collection starts; a null identity sets the text to
        // null.
        targetParticipant.element::identity.flow.collect { activity.tvName.text = it?.value }
    }
}
