/*
 * Runs a one-to-one LiveKit video call inside an Android activity. onCreate first secures
 * microphone and camera permissions, then reads the intent extras, binds the views, builds the
 * Room and asks the presenter to create a server-side room. The presenter answers through
 * onCreateRoom, which connects with the returned token, publishes local audio and video, starts
 * ringing and wires the control buttons. onTrackSubscribed and onConnected bind the local and
 * remote video publications to the two renderers, show the action bar and stop ringing. Every
 * handler touches the lateinit room, so it must not run before the permission callback, and
 * onDestroy tears everything down.
 */
package cn.telrenix.im.livekit

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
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
import com.chat.base.ui.components.AvatarView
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
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoPreset169
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.util.flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * Presenter callbacks (onCreateRoom, onCancel, onRequestError and so on) arrive through
 * ILiveKitContract.ILiveView, with this activity as the view.
 */
class VideoCallingActivity :AppCompatActivity(),ILiveKitContract.ILiveView{
    var channelId:String = ""
    var channelType:Byte = 1
    var callType:Int = 1
    /**
     * Assigned only in initRoom, which runs after permissions are granted; touching it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var room: Room
    lateinit var localParticipant: LocalParticipant
    lateinit var presenter: LiveKitPresenter
    lateinit var params:JSONObject
    /**
     * Stays null until onCreateRoom succeeds; the cancel button uses it to decide whether the
     * server must be told about the cancellation.
     */
    var roomInfo: CreateRoomRes?=null
    /**
     * The tracks currently drawn into mineRender and targetRender; the attach methods read them to
     * detach the old track before adding a new one.
     */
    var mineVideoTrack: VideoTrack? = null
    var targetVideoTrack: VideoTrack? = null
    var player : MediaPlayer?=null

    lateinit var tvName: TextView
    lateinit var ivCoverStatus: ImageView
    lateinit var ivCameraStatus: ImageView
    lateinit var tvCameraStatus: TextView
    lateinit var ivMicStatus: ImageView
    lateinit var tvMicStatus: TextView
    lateinit var ivSpeakerStatus: ImageView
    lateinit var tvSpeakerStatus: TextView
    lateinit var targetRender: SurfaceViewRenderer
    lateinit var mineRender: SurfaceViewRenderer


    lateinit var llyActions: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before the permission step because initView looks up these views.
        // Inside the callback, initData must run first: it creates the presenter that the last
        // call uses, and it fills channelId, which initView reads.
        setContentView(R.layout.act_video_calling)
        // 确保权限后初始化
        requestNeededPermissions { initData();initView();initRoom();presenter.createRoom(channelId,channelType,callType) }

    }

    private fun initData(){
        // A missing extra gives a null String?, and toString() on it yields the text "null", not
        // an empty string.
        channelId = intent.getStringExtra("channelId").toString()
        channelType = intent.getByteExtra("channelType",1)
        callType = intent.getIntExtra("callType",1)

        presenter = LiveKitPresenter(this)
        //监听通话取消
        WKIM.getInstance().cmdManager.addCmdListener("room.invoke.cancel"){
            // The key is checked again even though the listener was registered under it. Finishing
            // leads to onDestroy, which disconnects when the room exists.
            if (it!=null && it.cmdKey.equals("room.invoke.cancel")){
                if (room.isRecording){ room.disconnect() }
                finish()
            }
        }
    }

    private fun initView(){
        val avatarView = findViewById<AvatarView>(R.id.avatarView)
        avatarView.showAvatar(channelId,channelType)

        tvName = findViewById(R.id.tvTargetName)
        llyActions = findViewById(R.id.llyActions)
        // Kept hidden until onConnected shows the controls.
        llyActions.visibility= View.GONE
        val btnCancel:ImageView = findViewById(R.id.ivBtnCancel)
        btnCancel.setOnClickListener {
            // A recording room is disconnected directly. Otherwise the server is told to cancel
            // only when a room was created (roomInfo set), and the activity finishes in both
            // cases.
            if (room.isRecording){ room.disconnect();finish() }else {
                if (roomInfo != null){
                    presenter.videoCallCancel(roomInfo?.room_name)
                }
                finish()
            }
        }

        targetRender= findViewById(R.id.targetRender)

        ivCoverStatus = findViewById(R.id.ivCoverStatus)
        ivMicStatus = findViewById(R.id.ivMicStatus)
        tvMicStatus = findViewById(R.id.tvMicStatus)
        ivSpeakerStatus = findViewById(R.id.ivSpeakerStatus)
        tvSpeakerStatus = findViewById(R.id.tvSpeakerStatus)
        ivCameraStatus = findViewById(R.id.ivCameraStatus)
        tvCameraStatus = findViewById(R.id.tvCameraStatus)
        mineRender = findViewById(R.id.mineRender)


    }

    private fun initRoom(){

        // Front camera at the 720p 16:9 preset, audio published at 20 kbps with DTX, and the call
        // audio type. The AudioSwitchHandler passed here is what setAudioSpeakerphone and
        // flipAudioDevice cast room.audioHandler back to.
        room =
            LiveKit.create(
                appContext = applicationContext,
                options =
                RoomOptions(
                    audioTrackCaptureDefaults =
                        LocalAudioTrackOptions(
                            noiseSuppression = true,
                            echoCancellation = true,
                            autoGainControl = true,
                            highPassFilter = true,
                            typingNoiseDetection = true
                        ),
                    videoTrackCaptureDefaults =
                        LocalVideoTrackOptions(
                            deviceId = "",
                            position = CameraPosition.FRONT,
                            captureParams = VideoPreset169.H720.capture,
                        ),
                    audioTrackPublishDefaults =
                        AudioTrackPublishDefaults(
                            audioBitrate = 20_000,
                            dtx = true
                        ),
                    videoTrackPublishDefaults =
                        VideoTrackPublishDefaults(
                            videoEncoding = VideoPreset169.H720.encoding,
                        ),
                ),
                overrides =
                LiveKitOverrides(
                    audioOptions =
                        AudioOptions(
                            AudioType.CallAudioType(),
                            AudioSwitchHandler(applicationContext),
                            // Noise cancellation on the captured audio
                            audioProcessorOptions =
                                AudioProcessorOptions(
                                    CallNoiseCancellation.processor(applicationContext)
                                ),
                        ),
                ),
            )

        // Read now so the field is set before connecting; it is read again after connect.
        localParticipant = room.localParticipant

        // Setup the video renderer
        room.initVideoRenderer(mineRender)
        // Both renderers are bound to the room here, before any track is added to them in
        // attachMineVideo or attachTargetVideo.
        room.initVideoRenderer(targetRender)
    }

    private fun connectToRoom(url:String,token:String) {
        // Tied to the activity lifecycle, so collection and the connect attempt are cancelled when
        // the activity is destroyed.
        lifecycleScope.launch {
            // Create some UI listeners before connect, so the first events aren't missed.
            launch {
                // A child coroutine, so event collection runs alongside the suspended connect call
                // below.
                ConnectToRoomEvents(this@VideoCallingActivity).run()
            }

            // Here's where we start connecting. This suspends until the connect finishes or errors out.
            try {
                room.connect(
                    url = url,
                    token = token,
                )
            } catch (e: CancellationException) {
                // Rethrown so lifecycle cancellation ends the coroutine instead of being reported
                // as a failed connect.
                throw e
            } catch (e: Exception) {
                Log.e("VideoCalling", "Room connect failed", e)
                WKToastUtils.getInstance().showToast(e.message)
                // After a failed connect nothing is published and the control buttons stay without
                // listeners.
                return@launch
            }

            localParticipant = room.localParticipant
            // Start publishing mic and camera
            localParticipant.setMicrophoneEnabled(true)
            // A NotImplementedError from the camera capturer is caught, so the call continues with
            // audio only after warning the user.
            try { localParticipant.setCameraEnabled(true) } catch (e: NotImplementedError) {
                Log.w("CameraAvailability", "Camera capturer unavailable", e)
                WKBaseApplication.getInstance().application?.let {
                    app -> Toast.makeText(app,"摄像头暂不可用，请检查权限或使用语音通话",Toast.LENGTH_LONG).show()
                }
            }
            // Audio is routed to the speakerphone once publishing has started. Ringing then runs
            // until onConnected or onDestroy stops it.
            setAudioSpeakerphone()
            GGVideoApplication.getInstance().playRinging()//播放铃声

            ivCoverStatus.isSelected = false
            ivCoverStatus.isClickable = false
            ivCoverStatus.setOnClickListener { flipCamera() }
            ivMicStatus.setOnClickListener{
                // The new state is the inverse of the participant's current microphone state.
                // Example: mic on gives newState false, the "off" label, and MicrophoneToggler run
                // with false. The label changes before the toggle completes.
                val newState = !localParticipant.isMicrophoneEnabled
                ivMicStatus.isSelected = newState
                tvMicStatus.text =if (newState) "麦克风已开" else "麦克风已关"
                lifecycleScope.launch { MicrophoneToggler(this@VideoCallingActivity, newState).run() }
            }
            ivSpeakerStatus.setOnClickListener{
                // Taken from the button's selected flag, not from the audio device actually in
                // use.
                val newIsSpeaker = !ivSpeakerStatus.isSelected
                ivSpeakerStatus.isSelected = newIsSpeaker
                tvSpeakerStatus.text =if (newIsSpeaker) "扬声器已开" else "扬声器已关"
                lifecycleScope.launch{ SpeakerStatusUpdater(this@VideoCallingActivity, newIsSpeaker).run() }
            }
            ivCameraStatus.setOnClickListener {
                lifecycleScope.launch{ CameraToggler(this@VideoCallingActivity).run() }
            }
        }
    }

    /**
     * The event's content is ignored, so every subscribed track reruns the whole onConnected
     * setup.
     */
    internal fun onTrackSubscribed(event: RoomEvent.TrackSubscribed) {
        onConnected()
    }

    internal fun onConnected() {
        initMine()
        initRemote()
        llyActions.visibility= View.VISIBLE
        GGVideoApplication.getInstance().stopRinging()
    }


    private fun initRemote(){
        // Only the first remote participant is used, since the call is one-to-one; with none, the
        // remote view is left untouched.
        val remoteParticipants = room.remoteParticipants.values
        WKLogUtils.d("calllog ---remoteParticipants size  ${remoteParticipants.size}")
        if (remoteParticipants.isEmpty()){
            return
        }else{
            val targetParticipant = remoteParticipants.elementAt(0)
            if (targetParticipant != null) {
                WKLogUtils.d("calllog --- targetParticipant  ${targetParticipant.sid}")

                lifecycleScope.launch {
                    launch {
                        observeTargetParticipant(targetParticipant,this@VideoCallingActivity)
                    }

                }

                // 对方视频流
                val targetVideoTrackPubFlow = targetParticipant::videoTrackPublications.flow
                    .map { targetParticipant to it }
                    .flatMapLatest { (participant, videoTracks) ->
                        // Prefer the camera track, else the first video track
                        val pub = participant.getTrackPublication(Track.Source.CAMERA)
                                ?: videoTracks.firstOrNull()?.first
                        // Mapping over the muted flow makes the same publication re-emit on every
                        // mute change. With no video publication the flow emits null.
                        if (pub == null) flowOf(null) else pub::muted.flow.map { pub }
                    }

                lifecycleScope.launch {
                    // A null or non-video track detaches the current remote track without
                    // attaching another.
                    targetVideoTrackPubFlow.collect { trackPub ->
                        attachTargetVideo(trackPub?.track as? VideoTrack)
                    }
                }

                lifecycleScope.launch {
                    targetVideoTrackPubFlow.collect { trackPub ->
                        if (trackPub==null || trackPub.muted){
                            WKLogUtils.d("calllog ----对方关闭摄像头了 ")
                            targetRender.clearImage()
                        }else{
                            // 对方开启了摄像头
                            WKLogUtils.d("calllog ----对方开启摄像头了 ")
                        }
                    }
                }

            }
        }
    }

    private fun initMine(){
        val mLocalParticipant = room.localParticipant
        WKLogUtils.d("calllog ---initMine- localParticipant- sid :${mLocalParticipant.sid}")

        lifecycleScope.launch {
            launch {
                observeLocalParticipant(mLocalParticipant,this@VideoCallingActivity)
            }
        }

        // 我的视频流
        val mineVideoTrackPubFlow = mLocalParticipant::videoTrackPublications.flow
            .map { mLocalParticipant to it }
            .flatMapLatest { (participant, videoTracks) ->
                // Prefer the camera track, else the first video track
                flowOf(
                    participant.getTrackPublication(Track.Source.CAMERA)
                        ?: videoTracks.firstOrNull()?.first
                )
            }

        // Unlike the remote flow, this one re-emits only when the publication list changes, not
        // when the track is muted.
        lifecycleScope.launch {
            mineVideoTrackPubFlow.collect { trackPub ->
                attachMineVideo(trackPub?.track as? VideoTrack)
            }
        }

        lifecycleScope.launch {
            mineVideoTrackPubFlow.collect { trackPub ->
                if (trackPub==null || trackPub.muted){
                    // Clears the local preview when there is no camera publication or it is muted
                    // at the moment of emission.
                    mineRender.clearImage()
                    WKLogUtils.d("calllog ----麦克风已关闭 ")
                }else{
                    WKLogUtils.d("calllog ----麦克风已开启 ")
                }
            }
        }

    }

    /**
     * A repeat of the same non-null track is ignored. Otherwise the renderer moves from the old
     * track to the new one. Example: old A, new B gives A.remove, then B.add; a null new track
     * only detaches A.
     */
    internal fun attachMineVideo(videoTrack:VideoTrack?) {
        if (mineVideoTrack != null && mineVideoTrack == videoTrack) {
            return
        }
        mineVideoTrack?.removeRenderer(mineRender)
        mineVideoTrack = videoTrack
        videoTrack?.addRenderer(mineRender)
    }

    internal fun attachTargetVideo(videoTrack:VideoTrack?) {
        // Unlike attachMineVideo, this equality also returns early when both values are null.
        if (videoTrack == targetVideoTrack) {
            return
        }
        targetVideoTrack?.removeRenderer(targetRender)
        targetVideoTrack = videoTrack
        videoTrack?.addRenderer(targetRender)
    }




    /**
     * Requests the needed permissions, then runs [onHasPermissions] once all are granted.
     */
    private fun requestNeededPermissions(onHasPermissions: () -> Unit) {
        // Registered from onCreate, so the registration happens before the activity is STARTED, as
        // the Activity Result API requires.
        val requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
                // Check if any permissions weren't granted.
                var hasDenied = false
                // Each denied permission gets its own toast. onHasPermissions is then skipped, so
                // the room is never built.
                for (grant in grants.entries) {
                    if (!grant.value) {
                        Toast
                            .makeText(
                                this,
                                "Missing permission: ${grant.key}",
                                Toast.LENGTH_SHORT
                            ).show()
                        hasDenied = true
                    }
                }

                // Only continue if all were granted.
                if (!hasDenied) {
                    onHasPermissions()
                }
            }

        // First check if any permissions need to be granted with the OS.
        val neededPermissions =
            listOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA
            ).filter { perm ->
                ContextCompat.checkSelfPermission(
                    this,
                    perm
                ) == PackageManager.PERMISSION_DENIED
            }.toTypedArray()

        // When both are already granted, the callback runs at once, still inside onCreate.
        if (neededPermissions.isNotEmpty()) {
            requestPermissionLauncher.launch(neededPermissions)
        } else {
            onHasPermissions()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The room only exists once the permissions were granted
        if (::room.isInitialized) {
            room.disconnect()
            // Renderers are released after disconnecting and before the room itself is released.
            mineRender.release()
            targetRender.release()
            room.release()
        }
        // Removed here to match the registration in initData.
        WKIM.getInstance().cmdManager.removeCmdListener("room.invoke.cancel")
        // Also stops ringing that was started but never stopped because no track was ever
        // subscribed.
        GGVideoApplication.getInstance().stopRinging()
     }

    private fun setAudioSpeakerphone(){
        // The cast works because initRoom installs an AudioSwitchHandler. If no device is named
        // exactly "Speakerphone", routing stays unchanged.
        val audioSwitchHandler = (room.audioHandler as AudioSwitchHandler)
        val availableDevices = audioSwitchHandler.availableAudioDevices
        val speaker = availableDevices.firstOrNull { it.name=="Speakerphone" }
        if (speaker != null){
            WKLogUtils.d("calllog ---- setAudioSpeakerphone - ${speaker.name}")
            audioSwitchHandler.selectDevice(speaker)
        }
    }

    internal fun flipAudioDevice() : String?{
        val audioSwitchHandler = (room.audioHandler as AudioSwitchHandler)
        val availableDevices = audioSwitchHandler.availableAudioDevices
        val selectedAudioDevice = audioSwitchHandler.selectedAudioDevice
        WKLogUtils.d("calllog ---- flipAudioDevice --selectedAudioDevice ${selectedAudioDevice?.name}")

        // The speakerphone switches to the earpiece; any other current device, including none,
        // switches to the speakerphone. The returned name is read after selection, so it stays the
        // old name when the target device is absent.
        if (selectedAudioDevice?.name == "Speakerphone" ){
            val earpiece = availableDevices.firstOrNull { it.name == "Earpiece" }
            if (earpiece != null) { audioSwitchHandler.selectDevice(earpiece) }
        }else {
            val speaker = availableDevices.firstOrNull { it.name=="Speakerphone" }
            if (speaker != null){ audioSwitchHandler.selectDevice(speaker) }
        }
        val newSelectedAudioDevice = audioSwitchHandler.selectedAudioDevice
        return newSelectedAudioDevice?.name
    }

    private fun flipCamera() {
        val cameraTrackPublication =
            room.localParticipant.getTrackPublication(Track.Source.CAMERA) ?: return
        val track = (cameraTrackPublication.track as? LocalVideoTrack) ?: return
        // Front and back swap places. Any other position passes null, leaving the choice of camera
        // to switchCamera.
        val newPosition = when (track.options.position) {
            CameraPosition.FRONT -> CameraPosition.BACK
            CameraPosition.BACK -> CameraPosition.FRONT
            else -> null
        }
        track.switchCamera(position = newPosition)
    }

    override fun onCreateRoom(roomRes: CreateRoomRes?) {
        val url = WKApiConfig.getRtcUrl()
        // Only the token's length is logged, not the token.
        val token = roomRes?.token?.length
        WKLogUtils.d("calllog ----onCreateRoom $url---$token")

       if (roomRes != null){
           roomInfo = roomRes
           // Stored first so the cancel button can report this room, then used to connect with the
           // configured RTC URL.
           connectToRoom(WKApiConfig.getRtcUrl(),roomRes.token)
       }else{
           WKLogUtils.d("calllog ----onCreateRoom 数据为空! ")
       }
    }

    override fun onAccept(acceptRes: AcceptRes) {

    }

    override fun onRefuse() {

    }

    /**
     * A cancellation reported by the presenter closes the call screen, and onDestroy cleans up.
     */
    override fun onCancel() {
        finish()
    }

    /**
     * Request errors from the presenter are only shown as a toast; the screen stays open.
     */
    override fun onRequestError(msg: String?) {
        WKToastUtils.getInstance().showToast(msg)
    }
}
