/*
 * Subscribes to or unsubscribes from a remote audio publication; with a null publication, every
 * call does nothing.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.RemoteTrackPublication

/**
 * 远程音频订阅开关
 * */
private class RemoteAudioSubscriber(private val publication: RemoteTrackPublication?) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        publication?.setSubscribed(it)
    }
}
