/*
 * Runs an incoming video call screen: onCreate waits for microphone and camera permissions, then
 * reads the call parameters, binds the views and builds a LiveKit room without connecting it.
 * Accepting sends a request through the presenter, and the onAccept view callback brings the token
 * that connectToRoom uses. When the room reports Connected, flows over the remote and local video
 * publications attach tracks to targetRender and mineRender and toggle their visibility. The room
 * is a lateinit shared by almost every method, and mineVideoTrack and targetVideoTrack record
 * which track each renderer is showing so that swaps detach the old track first.
 */
package cn.telrenix.im.livekit

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import cn.telrenix.im.livekit.services.AcceptRes
import cn.telrenix.im.livekit.services.CreateRoomRes
import cn.telrenix.im.livekit.services.ILiveKitContract
import cn.telrenix.im.livekit.services.LiveKitPresenter
import com.chat.base.WKBaseApplication
import com.chat.base.config.WKApiConfig
import com.chat.base.utils.WKLogUtils
import com.chat.base.utils.WKToastUtils
import com.lorvevan.wukongim.WKIM
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoPreset169
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.util.flow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Implements the presenter's view callbacks, but only onAccept and onRequestError do anything; the
 * other callbacks are empty.
 */
class VideoWaitingActivity : AppCompatActivity(), ILiveKitContract.ILiveView {
    /**
     * Assigned only in initRoom, which runs after permissions are granted; onDestroy and the
     * cancel listener check isInitialized before using it.
     */
    lateinit var room: Room
    lateinit var ivAccept: ImageView

    lateinit var ivRefuse: ImageView

    lateinit var targetRender: SurfaceViewRenderer

    lateinit var mineRender: SurfaceViewRenderer

    lateinit var llyActions: LinearLayout
    lateinit var tvName: TextView
    /**
     * Read from the intent JSON in initData and passed to the presenter for the accept and refuse
     * requests.
     */
    var roomName = ""
    var channelId = ""
    var channelType: Byte = 1
    var callType = 1

    lateinit var presenter : LiveKitPresenter

    /**
     * The track currently drawing into mineRender; attachMineVideo compares against it to skip a
     * repeat and to detach the old track before attaching a new one.
     */
    var mineVideoTrack: VideoTrack? = null
    /**
     * The track currently drawing into targetRender, kept in the same way by attachTargetVideo.
     */
    var targetVideoTrack: VideoTrack? = null

    lateinit var ivCoverStatus: ImageView
    lateinit var ivMicStatus: ImageView
    lateinit var tvMicStatus: TextView
    lateinit var ivSpeakerStatus: ImageView
    lateinit var tvSpeakerStatus: TextView
    lateinit var ivCameraStatus: ImageView
    lateinit var tvCameraStatus: TextView
    /**
     * The layout is set at once, but every init step and the ringing call wait inside the
     * permission callback, so if any permission is denied the room, views and listeners are never
     * set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_viedeo_waiting)
        requestNeededPermissions {
            initData()
            initView()
            // initRoom must come after initView, because it hands targetRender and mineRender to
            // the room for setup.
            initRoom()
            GGVideoApplication.getInstance().playRinging()
        }
    }

    private fun initData() {
        val jsonStr = intent.getStringExtra("paramStr")
        val jsonObject = JSONObject(jsonStr)
        // getString throws JSONException when a key is absent, so the intent extra must carry both
        // room_name and channel_id.
        roomName = jsonObject.getString("room_name")
        channelId = jsonObject.getString("channel_id")
        presenter = LiveKitPresenter(this)
        //监听挂断或取消通知
        WKIM.getInstance().cmdManager.addCmdListener("room.invoke.cancel") {
            // The cmdKey check repeats the registration key, so only this command closes the
            // screen; a null command is ignored.
            if (it != null && it.cmdKey == "room.invoke.cancel") {
                GGVideoApplication.getInstance().stopRinging()
                if (::room.isInitialized && room.isRecording){
                    room.disconnect()
                }
                // finish leads to onDestroy, which releases the renderers and the room.
                finish()
            }
        }
    }

    private fun initView(){
        ivRefuse = findViewById(R.id.ivBtnCancel)
        // Before the call is accepted, refusing tells the presenter and closes at once; onAccept
        // later replaces this listener with one that disconnects the room instead.
        ivRefuse.setOnClickListener {
            //挂断或取消
            presenter.VideoCallRefuse(roomName)
            finish()
        }
        ivAccept = findViewById(R.id.ivBtnAccept)
        // Accepting only stops the ring and sends the request; connecting waits for onAccept,
        // which carries the token.
        ivAccept.setOnClickListener {
            GGVideoApplication.getInstance().stopRinging()
            presenter.videoCallAccept(roomName)
        }
        targetRender = findViewById(R.id.targetRender)
        tvName = findViewById(R.id.tvTargetName)
        llyActions = findViewById(R.id.llyActions)
        ivCoverStatus = findViewById(R.id.ivCoverStatus)
        ivMicStatus = findViewById(R.id.ivMicStatus)
        tvMicStatus = findViewById(R.id.tvMicStatus)
        ivSpeakerStatus = findViewById(R.id.ivSpeakerStatus)
        tvSpeakerStatus = findViewById(R.id.tvSpeakerStatus)
        ivCameraStatus = findViewById(R.id.ivCameraStatus)
        tvCameraStatus = findViewById(R.id.tvCameraStatus)
        mineRender = findViewById(R.id.mineRender)
    }


    /**
     * Builds the room with capture and publish defaults but does not connect it; connectToRoom
     * does that once a token arrives.
     */
    private fun initRoom(){

        val audioOptions = LocalAudioTrackOptions(
            noiseSuppression = true,
            echoCancellation = true,
            autoGainControl = true,
            highPassFilter = true,
            typingNoiseDetection = true,
        )

        // One preset feeds both the capture parameters and the publish encoding, so capture size
        // and encoding stay matched.
        val preset = VideoPreset169.H720

        val videoOptions = LocalVideoTrackOptions(
            deviceId = "",
            position = CameraPosition.FRONT,
            captureParams = preset.capture,
        )

        val audioPublishDefaults = AudioTrackPublishDefaults(
            dtx = true,
            audioBitrate = 20_000,
        )

        val videoPublishDefaults = VideoTrackPublishDefaults(
            videoEncoding = preset.encoding,
        )

        val roomOptions = RoomOptions(
            audioTrackCaptureDefaults = audioOptions,
            videoTrackCaptureDefaults = videoOptions,
            audioTrackPublishDefaults = audioPublishDefaults,
            videoTrackPublishDefaults = videoPublishDefaults,
        )

        // The library is initialised with the application context before create is called with the
        // same context.
        LiveKit.init(applicationContext)

        // setAudioSpeakerphone and flipAudioDevice cast room.audioHandler back to
        // AudioSwitchHandler, so they depend on the handler given here; a handler of another type
        // would make those casts throw ClassCastException.
        val overrides = LiveKitOverrides(
            audioOptions = AudioOptions(
                audioHandler = AudioSwitchHandler(applicationContext),
                audioOutputType = AudioType.CallAudioType(),
                audioProcessorOptions = AudioProcessorOptions(CallNoiseCancellation.processor(applicationContext)),
            )
        )

        room = LiveKit.create(
            appContext = applicationContext,
            options = roomOptions,
            overrides = overrides
        )
        // Both renderers are set up by the room here, before attachTargetVideo or attachMineVideo
        // adds any track to them.
        room.initVideoRenderer(targetRender)
        room.initVideoRenderer(mineRender)
    }

    private fun connectToRoom(url: String,token: String){
        lifecycleScope.launch{
            // Event collection gets its own child coroutine because collect does not return by
            // itself and would otherwise hold back connect and the steps below.
            launch {
                room.events.collect { event ->
                    when (event) {
                        is RoomEvent.Connected -> onRoomConnected(event)
                        else -> {}
                    }
                }
            }

            // Cancellation is rethrown so that closing the screen still cancels this coroutine;
            // any other failure is logged and shown as a toast, and the rest of the setup,
            // including the button handlers, is skipped.
            try {
                room.connect(url,token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("RoomConnect", "Connect failed", e)
                WKToastUtils.getInstance().showToast(e.message)
                return@launch
            }

            val localParticipant = room.localParticipant
            // The microphone is enabled without a guard; only the camera step below catches
            // NotImplementedError, so the call can go on with audio alone.
            localParticipant.setMicrophoneEnabled(true)
            try {
                localParticipant.setCameraEnabled(true)
            } catch (e: NotImplementedError) {
                // Some devices/environments may not have a camera capturer available.
                // Keep the call connected (audio-only) and prompt the user to check permissions.
                Log.w("CameraAvailability", "Camera capturer unavailable", e)
                // The application may be null, in which case no toast appears and only the log
                // entry remains.
                WKBaseApplication.getInstance().application?.let { app ->
                    Toast.makeText(
                        app,
                        "摄像头暂不可用，请检查权限或使用语音通话",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
            // Audio is routed to the speakerphone by default once the tracks are enabled.
            setAudioSpeakerphone()


            ivCoverStatus.isSelected = false
            ivCoverStatus.isClickable = false
            ivCoverStatus.setOnClickListener {
                flipCamera()
            }
            ivMicStatus.setOnClickListener {
                // Each toggle runs in a new coroutine because setMicrophoneEnabled suspends; the
                // icon is read back from the participant afterward, so selected means the
                // microphone is off.
                lifecycleScope.launch{
                    localParticipant.setMicrophoneEnabled(!localParticipant.isMicrophoneEnabled)
                    ivMicStatus.isSelected = !localParticipant.isMicrophoneEnabled
                }
            }
            ivSpeakerStatus.setOnClickListener {
                lifecycleScope.launch{
                    // Selected means the route after the flip is not the speakerphone, which
                    // includes a null result when no device is selected.
                    ivSpeakerStatus.isSelected = flipAudioDevice() != "Speakerphone"
                }
            }
            ivCameraStatus.setOnClickListener {
                lifecycleScope.launch{
                    // The new state is computed once and reused for the icon, so selected means
                    // the camera is off.
                    val enabled = !localParticipant.isCameraEnabled
                    localParticipant.setCameraEnabled(enabled)
                    ivCameraStatus.isSelected = !enabled
                }
            }
        }
    }

    /**
     * Wires the remote and local views only at connect time, then raises the local preview above
     * the remote one and shows the call controls.
     */
    internal fun onRoomConnected(event: RoomEvent.Connected){
        initRemote()
        initMine()
        mineRender.bringToFront()
        llyActions.visibility = View.VISIBLE
        GGVideoApplication.getInstance().stopRinging()
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun initRemote(){
        val remoteParticipants = room.remoteParticipants.values
        WKLogUtils.d("vcall ---remoteParticipants size  " + remoteParticipants.size)
        // If nobody else is in the room when Connected fires, no remote view is wired, and nothing
        // in this class calls initRemote again.
        if (remoteParticipants.isEmpty()) {
            return
        }
        // The first participant in the map's iteration order is taken as the other side of the
        // call.
        val targetParticipant = remoteParticipants.elementAt(0)
        WKLogUtils.d("vcall --- targetParticipant  ${targetParticipant.sid}")
        lifecycleScope.launch {
            targetParticipant::name.flow.collect { name ->
                tvName.text = name
            }
        }
        // Each change to the publication list is resolved to one publication: the camera one if
        // present, else the first listed, else null; a list holding only a non-camera publication
        // yields that publication. The flow is cold, so the two collectors below each subscribe
        // separately.
        val videoTrackPubFlow = targetParticipant::videoTrackPublications.flow
            .map { targetParticipant to it }
            .flatMapLatest { (participant, videoTracks) ->
                flowOf(participant.getTrackPublication(Track.Source.CAMERA) ?: videoTracks.firstOrNull()?.first)
            }
        // A null publication maps to a null track, which attachTargetVideo treats as a detach; the
        // as? cast also turns a non-video track into null.
        lifecycleScope.launch {
            videoTrackPubFlow
                .flatMapLatest { pub -> if (pub != null) pub::track.flow else flowOf(null) }
                .collectLatest { track -> attachTargetVideo(track as? VideoTrack) }
        }
        // A missing publication counts as muted and hides the view; since attachTargetVideo also
        // sets this visibility, whichever of the two runs last decides it.
        lifecycleScope.launch{
            videoTrackPubFlow
                .flatMapLatest { pub -> if (pub != null) pub::muted.flow else flowOf(true) }
                .collect { muted -> targetRender.visibility = if (muted) View.INVISIBLE else View.VISIBLE }
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun initMine(){
        val localParticipant = room.localParticipant
        WKLogUtils.d("vcall ---initMine- localParticipant- sid :" + localParticipant.sid )
        // Refreshes the mic icon on every change to the local audio publications, reading the
        // enabled state rather than the list, so selected means muted.
        lifecycleScope.launch {
            localParticipant::audioTrackPublications.flow.collect {
                ivMicStatus.isSelected = !localParticipant.isMicrophoneEnabled
            }
        }
        // Same resolution as on the remote side, applied to the local participant's own
        // publications.
        val videoTrackPubFlow = localParticipant::videoTrackPublications.flow
            .map { localParticipant to it }
            .flatMapLatest { (participant, videoTracks) ->
                flowOf(participant.getTrackPublication(Track.Source.CAMERA) ?: videoTracks.firstOrNull()?.first)
            }
        lifecycleScope.launch {
            videoTrackPubFlow
                .flatMapLatest { pub -> if (pub != null) pub::track.flow else flowOf(null) }
                .collectLatest { track -> attachMineVideo(track as? VideoTrack) }
        }
        // As on the remote side, a missing publication hides the local preview, and this competes
        // with attachMineVideo for mineRender visibility.
        lifecycleScope.launch{
            videoTrackPubFlow
                .flatMapLatest { pub -> if (pub != null) pub::muted.flow else flowOf(true) }
                .collect { muted -> mineRender.visibility = if (muted) View.INVISIBLE else View.VISIBLE }
        }
    }

    internal fun attachMineVideo(videoTrack: VideoTrack?){
        WKLogUtils.d("vcall ----attachMineVideo  --- ${videoTrack?.sid}")
        // The guard only returns early for the same non-null track, so null followed by null still
        // runs the steps below, which detach nothing and show the view.
        if (mineVideoTrack != null && mineVideoTrack == videoTrack) {
            return
        }

        // The old track is detached first so the renderer is never fed by two tracks at once.
        mineVideoTrack?.removeRenderer(mineRender)
        mineVideoTrack = videoTrack
        videoTrack?.addRenderer(mineRender)
        // Visibility is forced on even when the track is null; the mute collector may hide it
        // again.
        mineRender.visibility = View.VISIBLE
    }

    internal fun attachTargetVideo(videoTrack: VideoTrack?){
        WKLogUtils.d("vcall ----attachMineVideo  --- ${videoTrack?.sid}")
        // Unlike attachMineVideo, plain equality short-circuits here, so a second null in a row
        // returns without touching visibility.
        if (targetVideoTrack == videoTrack) {
            return
        }

        targetVideoTrack?.removeRenderer(targetRender)
        targetVideoTrack = videoTrack
        videoTrack?.addRenderer(targetRender)
        targetRender.visibility = View.VISIBLE
    }


    /**
     * registerForActivityResult is called during onCreate, before the activity starts, as the
     * Activity Result API requires.
     */
    private fun requestNeededPermissions(onHasPermissions: () -> Unit) {
        val requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { grants ->
            var hasDenied = false
            // Each denied permission gets its own toast, and a single denial is enough to skip
            // onHasPermissions.
            for (grant in grants.entries) {
                if (!grant.value) {
                    hasDenied = true
                    Toast.makeText(this, "Missing permission: ${grant.key}", Toast.LENGTH_SHORT).show()
                }
            }

            if (!hasDenied) {
                onHasPermissions()
            }
        }

        // Only permissions that are still denied are requested; when none remain, the callback
        // runs at once, synchronously inside onCreate.
        val neededPermissions = listOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
        ).filter {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_DENIED
        }

        if (neededPermissions.isNotEmpty()) {
            requestPermissionLauncher.launch(neededPermissions.toTypedArray<String>())
        } else {
            onHasPermissions()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The room only exists once the permissions were granted
        if (::room.isInitialized) {
            targetRender.release()
            mineRender.release()
            room.disconnect()
            room.release()
        }
        // The listener removal and stopRinging run whether or not the room was ever created.
        WKIM.getInstance().cmdManager.removeCmdListener("room.invoke.cancel")
        GGVideoApplication.getInstance().stopRinging()
    }

    /**
     * Selects the device named Speakerphone if the handler lists it; otherwise the current route
     * stays as it is.
     */
    private fun setAudioSpeakerphone(){
        val audioHandler = room.audioHandler as AudioSwitchHandler
        val audioDevices = audioHandler.availableAudioDevices
        //设置扬声器
        val firstOrNull = audioDevices.firstOrNull {
            it.name == "Speakerphone"
        }
        firstOrNull?.let {
            WKLogUtils.d("vcall ---- setAudioSpeakerphone - ${it.name}")
            audioHandler.selectDevice(it)
        }
    }

    override fun onCreateRoom(roomRes: CreateRoomRes?) {
    }

    /**
     * Connects with the returned token, hides the accept controls and rebinds refuse so that it
     * disconnects the room before closing.
     */
    override fun onAccept(acceptRes: AcceptRes) {
        WKLogUtils.d("vcall ----onAccept " + WKApiConfig.getRtcUrl() +"---" + acceptRes.token?.length)
        connectToRoom(WKApiConfig.getRtcUrl(),acceptRes.token)
        findViewById<LinearLayout>(R.id.llyBtnAccept).visibility = View.GONE
        ivAccept.visibility = View.GONE
        ivRefuse.setOnClickListener {
            room.disconnect()
            finish()
        }
    }

    override fun onRefuse() {
    }

    override fun onCancel() {
    }

    override fun onRequestError(msg: String?) {
        WKToastUtils.getInstance().showToast(msg)
    }

    /**
     * Toggles by name between Speakerphone and Earpiece, and any other route, including none, goes
     * to the speakerphone. If the target is not listed, nothing changes and the current name is
     * returned: on a device with no earpiece, flipping from Speakerphone returns Speakerphone.
     */
    internal fun flipAudioDevice(): String?{
        val audioHandler = room.audioHandler as AudioSwitchHandler
        val audioDevices = audioHandler.availableAudioDevices
        val selectedDevice = audioHandler.selectedAudioDevice
        if(selectedDevice?.name == "Speakerphone"){
            //听筒
            val firstOrNull = audioDevices.firstOrNull {
                it.name == "Earpiece"
            }
            firstOrNull?.let {
                audioHandler.selectDevice(it)
            }
        } else {
            //扬声器
            val firstOrNull = audioDevices.firstOrNull {
                it.name == "Speakerphone"
            }
            firstOrNull?.let {
                audioHandler.selectDevice(it)
            }
        }
        return audioHandler.selectedAudioDevice?.name
    }
    //翻转摄像头
    fun flipCamera(){
        // Only a local camera track can be switched, so a missing publication, a missing track or
        // a track of another type makes this return without doing anything.
        val track = room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track
        if (track !is LocalVideoTrack) {
            return
        }
        // Front and back swap, and any other position passes null to switchCamera.
        track.switchCamera(position = when (track.options.position) {
            CameraPosition.FRONT -> CameraPosition.BACK
            CameraPosition.BACK -> CameraPosition.FRONT
            else -> null
        })
    }
}
