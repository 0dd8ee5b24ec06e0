package cn.telrenix.im.livekit

/** Returns the next microphone toggle intent after a previous microphone operation. */
internal fun nextMicrophoneToggleIntent(currentDesired: Boolean, lastOperationFailed: Boolean): Boolean {
    // A failed operation retries the same desired state; a successful one flips it.
    return if (lastOperationFailed) currentDesired else !currentDesired
}
