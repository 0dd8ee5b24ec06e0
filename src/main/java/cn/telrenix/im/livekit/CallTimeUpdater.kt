/*
 * Callable that writes a formatted call-time string into the activity's call-time text view.
 */
package cn.telrenix.im.livekit

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CallTimeUpdater(
    private val scope: CoroutineScope,
    private val activity: LiveVideoCallingActivity
) :
    (String) -> Unit {
    override fun invoke(formate: String) {
        // The activity's lifecycle scope on Main stops updates after destruction and touches the
        // view only on the UI thread.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            if (isActive) {
                activity.wkVBinding.tvCallTime.text = formate
            }
        }
    }
}
