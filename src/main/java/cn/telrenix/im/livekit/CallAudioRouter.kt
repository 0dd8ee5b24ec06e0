/*
 * Keeps call audio output routed through the LiveKit AudioSwitchHandler of the bound room and
 * reports each route change through onDeviceChanged. Device-list updates reach the listener, which
 * records device identities at once and then makes its routing decision on the main looper:
 * restore a captured route, switch to a newly attached headset, or just record the current
 * selection. The public calls turn route keys into devices through selectByKey and select, and
 * select updates routeState before it switches the device. Nothing routes until bind succeeds, and
 * release drops the handler, any pending posts and the saved route.
 */
package cn.telrenix.im.livekit

import android.os.Handler
import android.os.Looper
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room

class CallAudioRouter(private val onDeviceChanged: (AudioDevice?) -> Unit) {
    private var handler: AudioSwitchHandler? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var routeState = CallAudioRouteState()
    private var knownKeys = emptySet<String>()
    private var restoreWhenAvailable = false

    // A newly connected headset takes over the route unless a headset is already selected.
    private val listener: (List<AudioDevice>, AudioDevice?) -> Unit = { devices, selected ->
        val observedHandler = handler
        val addedHeadset = devices.firstOrNull { device ->
            key(device) in setOf("bluetooth", "wired") && deviceId(device) !in knownKeys
        }
        knownKeys = devices.map(::deviceId).toSet()
        mainHandler.post {
            // A post queued before bind swapped handlers, or before release cleared it, is dropped
            // so a stale device list cannot steer the current handler.
            if (handler !== observedHandler) return@post
            when {
                // restoreSelection found its captured route unavailable, so the first non-empty
                // device list retries the restore once and clears the flag.
                restoreWhenAvailable && devices.isNotEmpty() -> {
                    restoreWhenAvailable = false
                    selectByKey(routeState.restore(availableKeys()))
                }

                // For example, a Bluetooth headset appearing while the speaker is selected gets
                // selected, but a second headset arriving while a wired one is selected falls
                // through to the else branch.
                addedHeadset != null && key(selected) !in setOf("bluetooth", "wired") -> {
                    select(addedHeadset)
                }

                else -> {
                    routeState.observe(selected?.let(::key))
                    onDeviceChanged(selected)
                }
            }
        }
    }

    fun bind(room: Room?) {
        // A missing room or a non-AudioSwitch handler leaves the current binding untouched.
        val next = room?.audioHandler as? AudioSwitchHandler ?: return
        if (handler === next) return
        handler?.unregisterAudioDeviceChangeListener(listener)
        handler = next
        // Seeding knownKeys here keeps headsets that were already connected at bind time from
        // counting as newly added.
        knownKeys = next.availableAudioDevices.map(::deviceId).toSet()
        next.registerAudioDeviceChangeListener(listener)
        onDeviceChanged(next.selectedAudioDevice)
    }

    fun selectPreferredOutput(): AudioDevice? =
        selectByKey(CallAudioRoutePolicy.preferred(availableKeys()))

    fun captureSelection() {
        restoreWhenAvailable = false
        routeState.capture(handler?.selectedAudioDevice?.let(::key))
    }

    fun restoreSelection(): AudioDevice? {
        val key = routeState.restore(availableKeys())
        // A restore is left pending only when a route was captured but no matching device is
        // available yet.
        restoreWhenAvailable = key == null && routeState.hasCapturedRoute
        return selectByKey(key)
    }

    fun toggleOutput(): AudioDevice? {
        val current = handler?.selectedAudioDevice
        // From the speaker it asks the policy for the wired route among the non-speaker devices,
        // and from anything else it requests the speaker; if no device matches, the current device
        // is kept.
        val requested = if (current is AudioDevice.Speakerphone) {
            CallAudioRoutePolicy.restore("wired", availableKeys() - "speaker")
        } else "speaker"
        val next = selectByKey(requested) ?: current
        if (routeState.hasCapturedRoute) {
            routeState.capture(next?.let(::key))
        }
        return next
    }

    fun selectedDevice(): AudioDevice? = handler?.selectedAudioDevice

    fun isSpeakerphoneSelected(): Boolean = selectedDevice() is AudioDevice.Speakerphone

    fun release() {
        handler?.unregisterAudioDeviceChangeListener(listener)
        mainHandler.removeCallbacksAndMessages(null)
        handler = null
        knownKeys = emptySet()
        routeState = CallAudioRouteState()
        restoreWhenAvailable = false
    }

    private fun availableKeys(): Set<String> =
        handler?.availableAudioDevices?.map(::key)?.toSet().orEmpty()

    private fun selectByKey(routeKey: String?): AudioDevice? =
        select(handler?.availableAudioDevices?.firstOrNull { key(it) == routeKey })

    private fun select(device: AudioDevice?): AudioDevice? {
        if (device == null) return null
        routeState.observe(key(device))
        // selectDevice is skipped when the device is already selected, but the callback still
        // fires.
        if (handler?.selectedAudioDevice != device) handler?.selectDevice(device)
        onDeviceChanged(device)
        return device
    }

    /**
     * Route keys group devices by type only, while deviceId below tells individual devices apart
     * by class and name.
     */
    private fun key(device: AudioDevice?): String = when (device) {
        is AudioDevice.BluetoothHeadset -> "bluetooth"
        is AudioDevice.WiredHeadset -> "wired"
        is AudioDevice.Speakerphone -> "speaker"
        is AudioDevice.Earpiece -> "earpiece"
        null -> ""
    }

    private fun deviceId(device: AudioDevice): String =
        device.javaClass.name + ":" + device.name
}
