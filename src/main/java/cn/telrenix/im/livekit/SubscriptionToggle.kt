/*
 * Sets whether the remote publication is subscribed; with a null publication, calls do nothing.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.RemoteTrackPublication

class SubscriptionToggle(private val publication: RemoteTrackPublication?) : (Boolean) -> Unit {
    override fun invoke(subscribed: Boolean) {
        publication?.setSubscribed(subscribed)
    }
}
