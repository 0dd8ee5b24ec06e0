package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import kotlin.jvm.internal.Ref

/** Shows the peer's name on VideoCallingActivity while the peer stays in the room. */
internal suspend fun observeTargetParticipant(participant: RemoteParticipant, activity: VideoCallingActivity) {
    InitRemoteTvNameCollector(Ref.ObjectRef<RemoteParticipant>().apply { element = participant }, activity).collect()
}

/** Follows the local microphone's mute state on VideoCallingActivity. */
internal suspend fun observeLocalParticipant(participant: LocalParticipant, activity: VideoCallingActivity) {
    activity.collectMineAudio(participant)
}
