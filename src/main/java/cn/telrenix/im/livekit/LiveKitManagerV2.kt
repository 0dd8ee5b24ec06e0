/*
 * Holds the state of one LiveKit call for the whole process: the room, the channel it belongs to,
 * the create or accept responses, and the stability settings read when a room is built. The two
 * room builders create a room only when none exists, with call audio routing and noise
 * cancellation, and bind the audio repair session to it; later calls only overwrite the channel
 * fields. Media recovery swaps in a fresh audio-only room through the repair session, which
 * installs the new room and disposes of the old one. exitCalling stops the repair and readiness
 * helpers, disconnects and releases the room, stops ringing and the foreground service, and clears
 * every field. The remaining helpers run the duration ticker, flip the camera, toggle speaker and
 * earpiece, and supply room option presets.
 */
package cn.telrenix.im.livekit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils

import cn.telrenix.im.livekit.services.AcceptRes
import cn.telrenix.im.livekit.services.CreateRoomRes
import cn.telrenix.im.livekit.services.LiveKitForegroundService

import com.chat.base.common.WKCommonModel
import com.chat.base.config.WKConfig
import com.chat.base.utils.WKLogUtils
import com.lorvevan.wukongim.utils.DateUtils

import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class LiveKitManagerV2 {

    companion object {
        private var instance : LiveKitManagerV2? = null

        /**
         * Creates the instance on the first call and returns that same instance afterwards.
         */
        fun getInstance() : LiveKitManagerV2 {
            if (instance == null) instance = LiveKitManagerV2()
            return instance!!
        }
    }

    var roomName = ""
    /**
     * Reading channelName or channelId before either room builder or exitCalling has run throws
     * UninitializedPropertyAccessException; exitCalling sets both to empty strings, so they stay
     * initialized after that.
     */
    lateinit var channelName : String
    lateinit var channelId : String
    var channelType : Byte = 0
    /**
     * A value of 1 selects the video room options, replaceRoomForMediaRecovery accepts only 2, and
     * exitCalling resets it to 0.
     */
    var callType = 0
    var room :Room ?= null
    var roomConfig : CreateRoomRes? = null
    var acceptConfig : AcceptRes? = null
    var peerAccepted : Boolean = false
    private var flashDurationTimer: Timer? = null
    var isMinimized = false
    /**
     * The duration ticker reports nothing while this is 0; exitCalling resets it only when a room
     * existed.
     */
    var startTimeMillis: Long = 0
    internal val callMediaReadinessPolicy = CallMediaReadinessPolicy()
    internal val callAudioRepairSession = CallAudioRepairSession<Room>()
    internal var stabilityPolicy = CallStabilityPolicy()
        private set
    internal var recoveryBudget = CallRecoveryBudget(2)
        private set

    /**
     * When call_stability is disabled the budget is 0, so no recoveries are allowed. The policy is
     * built from the config held before getAppConfig(null) is called, so any refreshed config
     * applies only to the next room.
     */
    private fun prepareCallStability() {
        val config = WKConfig.getInstance().appConfig?.call_stability
        stabilityPolicy = CallStabilityPolicy.from(config)
        recoveryBudget = CallRecoveryBudget(
            if (stabilityPolicy.enabled) stabilityPolicy.maxRecoveries else 0,
        )
        callMediaReadinessPolicy.configure(stabilityPolicy.audioWaitMs)
        WKCommonModel.getInstance().getAppConfig(null)
    }

    /**
     * Prepares the in-app bubble and calls the noise-cancellation processor before any room is
     * built.
     */
    fun init(context: Context){
        InAppCallBubble.init(context)
        CallNoiseCancellation.processor(context)
    }

    fun createVideoRoom(context: Context,newchannelName : String,newchannelId : String,newchannelType : Byte,newcallType : Int) : Room?{

        // If a room already exists it is returned unchanged, and only the channel fields below are
        // overwritten. Passing a different callType then does not switch between audio and video
        // options.
        if (room == null){
            roomName = ""
            peerAccepted = false
            prepareCallStability()
            room = LiveKit.create(
                    context,
                    options = if(newcallType == 1) getVideoRoomOptions() else getAudioRoomOptions(),
                    overrides = LiveKitOverrides(
                            audioOptions = AudioOptions(
                                    audioProcessorOptions = AudioProcessorOptions(
                                            capturePostProcessor = CallNoiseCancellation.processor(
                                                context,
                                            ),
                                        ),
                                    audioOutputType = AudioType.CallAudioType(),
                                    audioHandler = AudioSwitchHandler(context),
                                ),
                        ),
                )
            // Binds the repair session to this exact room; isActiveCallRoom checks it with
            // isCurrent, so a room built without this reset would never count as active.
            callAudioRepairSession.reset(
                checkNotNull(room),
                if (stabilityPolicy.enabled) stabilityPolicy.maxRecoveries else 0,
            )
        }

        channelName = newchannelName
        channelId = newchannelId
        channelType = newchannelType
        callType = newcallType

        return room
    }

    /**
     * Unlike createVideoRoom, roomName is taken from the argument on every call, even when the
     * room already exists.
     */
    fun createAcceptVideoRoom(context: Context,newroomName : String,newchannelName : String,newchannelId : String,newchannelType : Byte,newcallType: Int) : Room?{

        if (this.room == null){
            peerAccepted = false
            prepareCallStability()
            this.room = LiveKit.create(
                    context,
                    options = if(newcallType == 1) getVideoRoomOptions() else getAudioRoomOptions(),
                    overrides = LiveKitOverrides(
                            audioOptions = AudioOptions(
                                    audioProcessorOptions = AudioProcessorOptions(
                                            capturePostProcessor = CallNoiseCancellation.processor(
                                                context,
                                            ),
                                        ),
                                    audioOutputType = AudioType.CallAudioType(),
                                    audioHandler = AudioSwitchHandler(context),
                                ),
                        ),
                )
            callAudioRepairSession.reset(
                checkNotNull(room),
                if (stabilityPolicy.enabled) stabilityPolicy.maxRecoveries else 0,
            )
        }

        roomName = newroomName
        channelName = newchannelName
        channelId = newchannelId
        channelType = newchannelType
        callType = newcallType

        return room
    }

    /**
     * Both the field identity and the repair session must agree, so callbacks holding a replaced
     * or released room get false.
     */
    internal fun isActiveCallRoom(expectedRoom: Room): Boolean {
        return room === expectedRoom && callAudioRepairSession.isCurrent(expectedRoom)
    }

    /**
     * Prefers the token from the create response and falls back to the accept response; the result
     * is null when neither is set.
     */
    internal fun activeCallToken(): String? =
        roomConfig?.token ?: acceptConfig?.token

    // Rebuilds the room for audio recovery; only audio calls outside group channels qualify.
    internal fun replaceRoomForMediaRecovery(
        context: Context,
        expectedRoom: Room,
        stopObservers: () -> Unit,
    ): Room? {
        // For example, callType 2 on channelType 1 continues, while callType 1 or channelType 2
        // returns null without touching the room.
        if (!isActiveCallRoom(expectedRoom) || callType != 2 || channelType == 2.toByte()) {
            return null
        }
        // Hands the repair session four steps: build an audio-only room with the same audio
        // overrides, stop the observers, install the new room, and dispose of the old one. The
        // session's result is returned as it is.
        return callAudioRepairSession.replace(
            expectedRoom,
            {
                LiveKit.create(
                    context,
                    options = getAudioRoomOptions(),
                    overrides = LiveKitOverrides(
                        audioOptions = AudioOptions(
                            audioProcessorOptions = AudioProcessorOptions(
                                capturePostProcessor = CallNoiseCancellation.processor(
                                    context,
                                ),
                            ),
                            audioOutputType = AudioType.CallAudioType(),
                            audioHandler = AudioSwitchHandler(context),
                        ),
                    ),
                )
            },
            stopObservers,
            { next ->
                room = next
                // Tells the readiness policy that the room it was tracking has been swapped.
                callMediaReadinessPolicy.onRoomReplaced()
            },
            { previous ->
                try {
                    previous.disconnect()
                } catch (error: Exception) {
                    error.printStackTrace()
                }
                try {
                    previous.release()
                } catch (error: Exception) {
                    error.printStackTrace()
                }
            },
        )
    }

    fun getVideoTrack(participant : Participant): VideoTrack? {
        // Returns null when there is no camera publication, no track yet, or a track that is not a
        // VideoTrack.
        val videoPublication = (participant.getTrackPublication(source = Track.Source.CAMERA))?.track
        return videoPublication as? VideoTrack
    }

    fun getAudioPublication(participant : Participant): RemoteTrackPublication? {
        // The cast makes this null for a local participant as well as for a missing microphone
        // publication.
        return participant.getTrackPublication(source = Track.Source.MICROPHONE) as? RemoteTrackPublication
    }

    fun dismissNotify(){

    }

    fun startKeepLiveService(context: Context?) {
        if (context == null) return

        try {
            val foregroundServiceIntent =
                Intent(context, LiveKitForegroundService::class.java)
            // From Android O, a service started from the background must go through
            // startForegroundService. Failures are only printed, so the call continues without the
            // service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(foregroundServiceIntent)
            } else {
                context.startService(foregroundServiceIntent)
            }
        } catch (e: Exception){
            e.printStackTrace()
        }

    }

    fun stopKeepService(context: Context?){
        if (context == null) return
        try {
            val foregroundServiceIntent =
                Intent(context, LiveKitForegroundService::class.java)
            context.stopService(foregroundServiceIntent)
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    fun getTargetParticipant() : Participant?{
        // Takes the first remote participant in the map's iteration order; returns null when there
        // is no room or nobody has joined.
        return room?.remoteParticipants?.values?.let { if(it.isEmpty()) null else it.elementAt(0) }
    }

    fun amplify(){
        isMinimized = false
        InAppCallBubble.hide()
    }

    /**
     * Does nothing without a room, so the bubble never appears for a call that has not started.
     */
    fun minimize(activity: Activity) {
        if (room == null) return
        // isMinimized marks the minimized state. amplify and exitCalling clear it.
        isMinimized = true
        startKeepLiveService(activity.applicationContext)

        val launchIntent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        // REORDER_TO_FRONT together with SINGLE_TOP brings an existing launcher activity forward
        // instead of stacking a new one on top of the call screen.
        launchIntent?.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (launchIntent != null) {
            activity.startActivity(launchIntent)
        }
        InAppCallBubble.showWhenPossible()
    }

    /**
     * The repair session and readiness policy are stopped before the room disconnects, so neither
     * acts on the room being torn down.
     */
    fun exitCalling(context: Context){
        callAudioRepairSession.stop()
        callMediaReadinessPolicy.stop()
        if(room != null){
            room?.disconnect()
            room?.release()
            room = null
            startTimeMillis = 0
        }
        GGVideoApplication.getInstance().stopRinging()
        stopKeepService(context)
        roomName = ""
        channelName = ""
        channelId = ""
        channelType = 0
        callType = 0
        roomConfig = null
        acceptConfig = null
        peerAccepted = false
        isMinimized = false
        // After this, room is null, so isActiveCallRoom is false for any room a callback still
        // holds.
        InAppCallBubble.hide()
    }

    fun getFlashDurationTimer(): Timer? {
        return flashDurationTimer
    }

    fun setFlashDurationTimer(flashDurationTimer: Timer?) {
        this.flashDurationTimer = flashDurationTimer
    }

    /**
     * Shares the instance lock with stopFlashDurationText. Each start cancels the previous timer,
     * so at most one ticker runs. The task fires at once and then every 1000 ms on the Timer's own
     * thread, so callBack does not run on the main thread. For example, a startTimeMillis 65000 ms
     * in the past gives formatDuration(65); an empty result is skipped.
     */
    @Synchronized
    fun startFlashDurationText(callBack : ((String) -> Unit)) {
        stopFlashDurationText()
        flashDurationTimer = Timer()
        flashDurationTimer!!.schedule(object : TimerTask() {
            override fun run() {
                if (startTimeMillis > 0) {
                    val differenceMillis = System.currentTimeMillis() - startTimeMillis
                    val differenceSeconds = TimeUnit.MILLISECONDS.toSeconds(differenceMillis)
                    val callDuration = DateUtils.formatDuration(differenceSeconds)
                    if (!TextUtils.isEmpty(callDuration)) {
                        callBack.invoke(callDuration)
                    }
                }
            }
        }, 0, 1000)
    }

    @Synchronized
    fun stopFlashDurationText() {
        if (flashDurationTimer != null) {
            flashDurationTimer!!.cancel()
            flashDurationTimer = null
        }
    }

    /**
     * FRONT and BACK swap with each other, and any other position passes null to switchCamera. The
     * method returns silently when there is no local camera track.
     */
    fun flipCamera(room: Room) {
        val videoTrackPublication =
            room.localParticipant.getTrackPublication(Track.Source.CAMERA)
        val videoTrack = videoTrackPublication?.track as? LocalVideoTrack ?: return

        val position = videoTrack.options.position
        val newPosition = when(position) {
            CameraPosition.FRONT -> CameraPosition.BACK
            CameraPosition.BACK -> CameraPosition.FRONT
            else -> null
        }
        videoTrack.switchCamera(position = newPosition)
    }

    fun flipAudioDevice(room : Room) : String?{
        // Handle changing audio device. To use this, set `audioOutputType` in the audio options to
        // `AudioType.CallAudioType()` or another that uses AudioSwitchHandler.
        val audioHandler = room.audioHandler as AudioSwitchHandler
        val audioDevices = audioHandler.availableAudioDevices
        val selectedAudioDevice = audioHandler.selectedAudioDevice
        WKLogUtils.d("calldebug ---- flipAudioDevice --selectedAudioDevice ${selectedAudioDevice?.name}")
        // Speakerphone switches to the earpiece; any other selection, including none or a headset,
        // switches to the speakerphone. If the target device is absent, the selection stays as it
        // was.
        if (selectedAudioDevice?.name == "Speakerphone") {
            val earpiece =
                    audioDevices.firstOrNull { it.name == "Earpiece" }
            if (earpiece != null) {
                audioHandler.selectDevice(earpiece)
            }
        } else {
            val speakerphone =
                    audioDevices.firstOrNull { it.name == "Speakerphone" }
            if (speakerphone != null) {
                audioHandler.selectDevice(speakerphone)
            }
        }

        // Reports the device selected after the switch attempt, which is the old one when no
        // switch happened.
        return audioHandler.selectedAudioDevice?.name
    }

    fun getVideoRoomOptions(): RoomOptions =
        VideoCallConfiguration.roomOptions()

    /**
     * Turns on every capture processing flag and publishes at 20000 bps; dtx lets the encoder stop
     * sending during silence.
     */
    fun getAudioRoomOptions(): RoomOptions = RoomOptions(
        audioTrackCaptureDefaults = LocalAudioTrackOptions(
                noiseSuppression = true,
                echoCancellation = true,
                autoGainControl = true,
                highPassFilter = true,
                typingNoiseDetection = true,
            ),
        audioTrackPublishDefaults = AudioTrackPublishDefaults(
                audioBitrate = 20000,
                dtx = true,
            ),
    )
}
