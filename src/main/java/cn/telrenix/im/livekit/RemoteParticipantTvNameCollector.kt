/*
 * Keeps tvName showing the identity string of the participant in targetParticipant, updating it on
 * each identity change; a null identity clears the text.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.util.flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

private suspend fun VideoWaitingActivity.collectRemoteParticipantName(
    targetParticipant: Ref.ObjectRef<RemoteParticipant>
) {
    // The element is read once here, so reassigning the reference later does not switch the
    // participant being followed.
    targetParticipant.element::identity.flow.collect(object : FlowCollector<Participant.Identity?> {
        override suspend fun emit(value: Participant.Identity?) {
            tvName.text = value?.value
        }
    })
}
