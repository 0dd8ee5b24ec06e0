/*
 * Tracks whether a call bubble is wanted and keeps at most one bubble view attached to the decor
 * view of the resumed activity. init registers lifecycle callbacks: the bubble is added when an
 * activity resumes while wanted and removed when that activity pauses. showWhenPossible and hide
 * flip the wanted flag and attach or detach at once.
 */
package cn.telrenix.im.livekit

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import cn.telrenix.im.livekit.databinding.PopFloatAudioBinding
import com.chat.base.endpoint.EndpointManager
import com.chat.base.utils.ActManagerUtils
import org.json.JSONObject

/**
 * The small "call in progress" bubble shown over the app's own screens while a call is minimized; a tap reopens
 * the call screen through live_video_calling.
 */
object InAppCallBubble {
    private var wanted = false
    /**
     * The activity that carries the bubble and its binding; null when none is attached.
     */
    private var shown: Pair<Activity, PopFloatAudioBinding>? = null

    fun init(context: Context) {
        // Without an Application context no callbacks are registered, so the bubble won't follow
        // activity changes.
        val app = context.applicationContext as? Application ?: return
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                if (wanted) attach(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                if (shown?.first === activity) detach()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun showWhenPossible() {
        wanted = true
        ActManagerUtils.getInstance().currentActivity?.let { attach(it) }
    }

    fun hide() {
        wanted = false
        detach()
    }

    private fun attach(activity: Activity) {
        // Call screens never get a bubble, and an activity that already holds it is left alone.
        if (activity is LiveVideoCallingActivity || activity is LiveVideoReceivingActivity ||
            activity is GroupVoiceMeetingActivity || activity.isFinishing || shown?.first === activity
        ) return
        // Removes any bubble from a previous activity first, keeping a single instance.
        detach()
        val root = activity.window?.decorView as? ViewGroup ?: return
        val binding = PopFloatAudioBinding.inflate(activity.layoutInflater, root, false)
        binding.root.setOnClickListener { reopen() }
        root.addView(binding.root, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL,
        ))
        shown = activity to binding
    }

    private fun detach() {
        val (_, binding) = shown ?: return
        (binding.root.parent as? ViewGroup)?.removeView(binding.root)
        shown = null
    }

    private fun reopen() {
        val manager = LiveKitManagerV2.getInstance()
        // With no room the call is over, so the tap only clears the bubble.
        if (manager.room == null) return hide()
        val params = JSONObject()
        params.put("channelId", manager.channelId)
        params.put("channelName", manager.channelName)
        params.put("channelType", manager.channelType.toInt())
        params.put("callType", manager.callType)
        EndpointManager.getInstance().invoke("live_video_calling", params)
    }
}
