package cn.telrenix.im.livekit

/**
 * Restores local capture and the renderers of a video call once it returns to the foreground: after onBackground,
 * or when the screen was recreated around a running room (restoredAtCreate).
 */
class CallVideoForegroundRecovery(restoredAtCreate: Boolean) {
    private var pending = restoredAtCreate

    fun onBackground() {
        pending = true
    }

    fun recover(cameraEnabled: Boolean, canRecover: () -> Boolean, restartCamera: () -> Unit, rebind: () -> Unit) {
        if (!pending || !canRecover()) return
        pending = false
        if (cameraEnabled) restartCamera()
        rebind()
    }
}
