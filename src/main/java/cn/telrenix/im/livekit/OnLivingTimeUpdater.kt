/*
 * Shows a formatted call-time string in the activity's call time view, posting each update to the
 * main thread.
 */
package cn.telrenix.im.livekit

import androidx.lifecycle.lifecycleScope
import cn.telrenix.im.livekit.databinding.ActLiveVideoReceivingBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private class OnLivingTimeUpdater(
    private val launchScope: CoroutineScope,
    private val activity: LiveVideoReceivingActivity
) : (String) -> Unit {
    override fun invoke(formate: String) {
        // Uses the activity's lifecycle scope, so updates stop once that scope is cancelled.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            if (isActive) {
                (activity.wkVBinding as ActLiveVideoReceivingBinding).tvCallTime.text = formate
            }
        }
    }
}
