/*
 * Hands attachMineVideo the track as a VideoTrack, or null if it isn't one.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

internal fun VideoCallingActivity.attachMineVideoTrack(track: Track?) {
    attachMineVideo(track as? VideoTrack)
}
