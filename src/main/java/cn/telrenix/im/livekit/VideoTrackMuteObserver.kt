/*
 * Hides the remote renderer while the current video publication is muted and shows it when unmuted
 * or when no publication exists, then raises the local renderer above it.
 */
package cn.telrenix.im.livekit

import android.view.View
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.util.flow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun VideoWaitingActivity.observeRemoteMute(videoTrackPubFlow: Flow<TrackPublication?>) {
    val muteFlow = videoTrackPubFlow
        .flatMapLatestOrNull { pub -> pub::muted.flow }
    muteFlow.collectLatest { muted ->
        targetRender.visibility = if (muted == true) View.INVISIBLE else View.VISIBLE
        mineRender.bringToFront()
    }
}
