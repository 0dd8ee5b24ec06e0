/*
 * Drives the remote video views from a stream of track publications. A child coroutine attaches or
 * detaches the remote video track. The caller suspends while collecting the publication's mute
 * state, which hides or shows renders depending on showModal. Because both flows use
 * transformLatest and collectLatest, a new publication cancels work still running for the previous
 * one.
 */
package cn.telrenix.im.livekit

import android.view.View
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.util.flow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

suspend fun CoroutineScope.observeTargetRender(videoTrackPubFlow: Flow<TrackPublication?>, activity: LiveVideoCallingActivity) {
    launch {
        val videoTrackFlow = videoTrackPubFlow.transformLatest {
                // A null publication becomes a single null, which detaches the current target
                // track.
                emitAll(it?.let { pub -> pub::track.flow } ?: flowOf(null))
            }
        videoTrackFlow.collectLatest { track ->
            val videoTrack = track as? VideoTrack
            if (videoTrack != null) activity.attachRemoteTrack(videoTrack)
            else activity.targetVideoTrack?.let { activity.detachRemoteTrack(it) }
        }
    }
    val muteFlow = videoTrackPubFlow.transformLatest {
        emitAll(
            it?.let { pub -> pub::muted.flow }
                ?: flowOf(null)
        )
    }
    muteFlow.collectLatest {
        if (it == true) {
            // When showModal is 0, muting hides targetRender; any other value hides mineRender
            // instead.
            if (activity.showModal==0) {
                activity.wkVBinding.targetRender.visibility = View.INVISIBLE
            } else {
                activity.mineRender?.visibility = View.INVISIBLE
            }
        } else {
            if(activity.showModal==0){
                activity.wkVBinding.targetRender.visibility = View.VISIBLE
                delay(100)
            }
            activity.mineRender?.visibility = View.VISIBLE
        }
    }
}
