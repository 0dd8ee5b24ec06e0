/*
 * Runs the in-call screen for LiveKit calls, where callType 1 is video and 2 is voice. It either
 * creates a new room through LiveKitManagerV2 or reattaches to the room the manager already holds.
 * It then binds local and remote video to two renderers, routes audio output and mirrors
 * microphone, camera and speaker state in the buttons. Once connected, handleRoomConnected applies
 * the camera and microphone intent, and for one-to-one voice calls monitorRemoteAudio polls every
 * 500 ms, replacing the whole room when transport or packets stall. Async steps capture an
 * expectedRoom and recheck isCurrentRoom after suspending, so work for a replaced or exiting room
 * is dropped. exitCalling stops all jobs and notifies the server, then finishExitCalling releases
 * the room exactly once.
 */
package cn.telrenix.im.livekit

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import cn.telrenix.im.livekit.databinding.ActLiveVideoCallingBinding
import cn.telrenix.im.livekit.services.LiveKitModel
import com.chat.base.WKBaseApplication
import com.chat.base.base.WKBaseActivity
import com.chat.base.config.WKApiConfig
import com.chat.base.config.WKConstants
import com.chat.base.endpoint.EndpointManager
import com.chat.base.glide.GlideUtils
import com.chat.base.net.IRequestResultListener
import com.chat.base.net.entity.CommonResponse
import com.chat.base.utils.AndroidUtilities
import com.chat.base.utils.WKLogUtils
import com.chat.base.utils.WKToastUtils
import com.chat.base.utils.singleclick.SingleClickUtil
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.util.flow
import java.util.ArrayList
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.cancellation.CancellationException
import livekit.org.webrtc.VideoSink

/**
 * Throughout the class, callType 1 means video and 2 means voice; a voice call with channelType 2
 * is handled as a group voice call.
 */
class LiveVideoCallingActivity : WKBaseActivity<ActLiveVideoCallingBinding>()  {

    /**
     * Receives whether the manager already held a room when this activity was constructed, that
     * is, whether the screen is reopening a call that is already running.
     */
    internal val videoForegroundRecovery = CallVideoForegroundRecovery(
        LiveKitManagerV2.getInstance().room != null,
    )

    /**
     * Both lateinit strings are assigned in initData on either branch, so they are safe to read
     * only after initData has run.
     */
    lateinit var channelName: String
    lateinit var channelId: String
    var channelType: Byte = 0
    var callType: Int = 0
    internal var inviteUIDs: ArrayList<String> = arrayListOf()

    /**
     * Mirrors the manager's room, but replaceAudioRoom swaps it for a new instance during
     * recovery; captured expectedRoom values are compared against it by identity.
     */
    var room: Room? = null
    var localParticipant: LocalParticipant? = null
    var targetParticipant: Participant? = null

    var mineRender:   io.livekit.android.renderer.TextureViewRenderer? = null
    internal var mineVideoTrack: LocalVideoTrack? = null
    internal var targetVideoTrack: VideoTrack? = null
    /**
     * Layout flag: 0 puts the local track on mineRender (small window) and the remote track on
     * targetRender; 1 swaps the two.
     */
    internal var showModal:Int = 0
    /**
     * Set to true by the readiness loop as soon as a remote peer is seen. It gates the speaker and
     * camera buttons and is sent with the cancel request.
     */
    internal var hasRemoteParticipantJoined: Boolean = false
    /**
     * Set first thing in exitCalling; isCurrentRoom returns false once it is set, so every guarded
     * coroutine stops acting.
     */
    internal var isExiting: Boolean = false
    val float_tag_video_mine = "pop_live_call_float_render"
    private var roomEventsJob: Job? = null
    internal var speakerphoneDesiredEnabled: Boolean = false

    /**
     * The repair session is held by the manager instance, not by the activity, so microphone
     * intent, operation id and failure flag are shared with the event collector and the repair
     * protocol.
     */
    internal fun getAudioRepairSession(): CallAudioRepairSession<Room> =
        LiveKitManagerV2.getInstance().callAudioRepairSession

    /**
     * Delegates to the shared repair session. Only this class can write it, and it does so through
     * toggleMicrophone.
     */
    internal var microphoneDesiredEnabled: Boolean
        get() = getAudioRepairSession().microphoneDesiredEnabled
        private set(value) {
            getAudioRepairSession().microphoneDesiredEnabled = value
        }

    internal val microphonePublishRetrier: MicrophonePublishRetrier
        get() = getAudioRepairSession().microphoneRetrier

    private var microphoneReconnectCheckJob: Job? = null

    /**
     * Guards finishExitCalling, which can be reached from the cancel request's success, its
     * failure, or the delayed fallback; only the first call does the cleanup.
     */
    private var exitCleanupStarted = false
    /**
     * True only while replaceAudioRoom runs, so that handleRoomConnected restores the output route
     * captured before the room swap instead of keeping the default.
     */
    private var preserveSelectedOutputOnConnect: Boolean = false
    private var initialConnectJob: Job? = null
    private var audioRecoveryJob: Job? = null
    private var peerMediaConnectedHandled: Boolean = false
    /**
     * Makes handleRoomConnected run once per room; replaceAudioRoom resets it to false before
     * connecting the replacement.
     */
    private var roomConnectedHandled: Boolean = false
    private var remoteVideoBindingJob: Job? = null
    private val remoteVideoBindingRetrier = VideoTrackBindingRetrier<VideoTrack>()
    /**
     * 0 means no pending disconnect time. It is reset on exit, when a peer is observed and when
     * the room is replaced.
     */
    internal var participantDisconnectedAt: Long = 0L
    private var mediaReadinessJob: Job? = null

    /**
     * The router reports the selected device, possibly off the main thread. The callback hops to
     * the UI thread, ignores updates after finish, and treats only Speakerphone as "speaker on".
     */
    internal val callAudioRouter = CallAudioRouter { selected ->
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            speakerphoneDesiredEnabled = selected is AudioDevice.Speakerphone
            renderSpeakerState(speakerphoneDesiredEnabled)
        }
    }

    /**
     * The window flags are applied here because this runs while the activity is being created,
     * before the layout is inflated and shown.
     */
    override fun getViewBinding(): ActLiveVideoCallingBinding {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        return ActLiveVideoCallingBinding.inflate(layoutInflater)
    }

    /**
     * Registers the endpoint handler that onPeerAccepted serves; onDestroy removes it by the same
     * name. It also dismisses the chat keyboard through the endpoint bus.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EndpointManager.getInstance().setMethod(
            "live_video_peer_accepted"
        ) {
            onPeerAccepted()
            null
        }
        EndpointManager.getInstance().invoke("chat_keyboard_dismiss",null)
    }

    override fun onStop() {
        // Only video calls tell the recovery helper they went to the background, so voice calls
        // never trigger the foreground video restore path.
        if (callType == 1) {
            videoForegroundRecovery.onBackground()
        }
        super.onStop()
    }

    // 回到前台后，等视图布局完成再恢复视频渲染。
    override fun onPostResume() {
        super.onPostResume()
        // Posting defers the restore until the root view has been laid out, so the renderers have
        // surfaces.
        wkVBinding.root.post { restoreVideoAfterForeground() }
    }

    // 视频通话回到前台时恢复本地摄像头并重新挂载两路画面。
    internal fun restoreVideoAfterForeground() {
        // Captures the room at entry. The guard lambda passed to recover re-checks that this same
        // room is still current, CONNECTED and the activity RESUMED, so a recovery that finishes
        // late does nothing.
        val expectedRoom = room ?: return
        if (callType != 1) return
        val local = expectedRoom.localParticipant
        val localVideo = LiveKitManagerV2.getInstance().getVideoTrack(local) as? LocalVideoTrack
        // recover gets the camera state, the guard, a capture restart for the local track and a
        // rebind callback. Any exception is only logged, and the call keeps going.
        try {
            videoForegroundRecovery.recover(
                local.isCameraEnabled,
                {
                    isCurrentRoom(expectedRoom) &&
                        expectedRoom.state == Room.State.CONNECTED &&
                        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                },
                { localVideo?.startCapture() },
            ) {
                // 小窗 renderer 不存在时先重建
                if (mineRender == null) {
                    initFloatWindow(false)
                }
                rebindForegroundVideoRenderers(expectedRoom)
            }
        } catch (error: Exception) {
            Log.w("AcmeVideo", "foreground video restore failed: ${error.javaClass.simpleName}")
        }
    }

    // showModal == 0 时本地画面在小窗、远端在大窗；== 1 时互换。
    internal fun rebindForegroundVideoRenderers(expectedRoom: Room) {
        if (!isCurrentRoom(expectedRoom)) return
        val mineR = mineRender ?: return
        val targetR = wkVBinding.targetRender

        val local = expectedRoom.localParticipant
        val newLocal = LiveKitManagerV2.getInstance().getVideoTrack(local)
            as? LocalVideoTrack
        // Only the first remote participant is used, which matches a one-to-one video call.
        val remoteRemote = expectedRoom.remoteParticipants.values.firstOrNull()
        val newRemote = remoteRemote?.let { LiveKitManagerV2.getInstance().getVideoTrack(it) }

        // 先从两个 renderer 上摘除所有新旧 track，再按当前布局重新挂载
        listOf(mineVideoTrack, targetVideoTrack, newLocal, newRemote)
            .filterNotNull()
            .distinct()
            .forEach { track ->
                track.removeRenderer(targetR)
                track.removeRenderer(mineR)
            }

        // The cached fields are replaced before re-adding renderers, so later swaps and
        // releaseRender act on the tracks that are really attached.
        mineVideoTrack = newLocal
        targetVideoTrack = newRemote
        targetParticipant = remoteRemote

        newLocal?.addRenderer(if (showModal == 0) mineR else targetR)
        newRemote?.addRenderer(if (showModal == 0) targetR else mineR)

        // 远端画面在有 track 且摄像头未静音时显示；本地画面随摄像头开关显示
        val remotListening = newRemote != null &&
            !(remoteRemote != null && remoteRemote.getTrackPublication(Track.Source.CAMERA)?.muted == true)
        targetR.visibility = if (showModal == 0) {
            if (remotListening) View.VISIBLE else View.INVISIBLE
        } else {
            if (local.isCameraEnabled) View.VISIBLE else View.INVISIBLE
        }
        mineR.visibility = if (showModal == 0) {
            if (local.isCameraEnabled) View.VISIBLE else View.INVISIBLE
        } else {
            if (remotListening) View.VISIBLE else View.INVISIBLE
        }
        Log.i("AcmeVideo", "foreground video restored camera=${local.isCameraEnabled};remote=${newRemote != null}")
    }

    /**
     * The base bottom padding is read once, before the listener is set. Each inset pass then sets
     * base + nav instead of adding to the last result; for example, 16 px base and a 48 px bar
     * give 64 px every time.
     */
    override fun applyWindowInsets() {
        // 底部按钮区加上导航栏高度的内边距
        val bar = wkVBinding.llyBtnsContainer
        val baseBottom = bar.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(wkVBinding.root) { _, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            bar.setPadding(bar.paddingLeft, bar.paddingTop, bar.paddingRight, baseBottom + nav)
            insets
        }
        ViewCompat.requestApplyInsets(wkVBinding.root)
    }


    override fun initData() {

        // Fresh call: the parameters come from the intent, and callType defaults to 1 (video) when
        // it is missing.
        if (LiveKitManagerV2.getInstance().room == null) {
            channelName = intent.getStringExtra("channelName") ?: ""
            channelId   = intent.getStringExtra("channelId")   ?: ""
            channelType = intent.getByteExtra("channelType", 0)
            channelType = intent.getByteExtra("channelType", 0)
            callType = intent.getIntExtra("callType", 1)
            inviteUIDs = intent.getStringArrayListExtra("inviteUIDs") ?: arrayListOf()
        }else{
            // Reattach: the parameters come from the manager's stored call, and the buttons are
            // synced with the live participant right away.
            room = LiveKitManagerV2.getInstance().room
            callAudioRouter.bind(room)
            localParticipant = room?.localParticipant
            channelName = LiveKitManagerV2.getInstance().channelName
            channelId = LiveKitManagerV2.getInstance().channelId
            channelType = LiveKitManagerV2.getInstance().channelType
            callType = LiveKitManagerV2.getInstance().callType
            syncActionStatus()
        }

        if(callType == 2){
            initAudioView()
        }

        // The room is created or reattached only after every required permission is granted. If
        // any is denied, nothing after this runs.
        requestNeededPermissions() {
            if (LiveKitManagerV2.getInstance().room == null) {
                // The server creates the room and invites the peer; its answer collects the events and connects.
                startRoomCreation()
                // The router is bound to the new room at once, so output selection works before
                // the room connects.
                room = LiveKitManagerV2.getInstance().createVideoRoom(applicationContext, channelName, channelId, channelType, callType)
                callAudioRouter.bind(room)
                localParticipant = room?.localParticipant
                lifecycleScope.launch {
                    // Video calls set up the large renderer and the small window here; voice calls
                    // hide the video views in initAudioView instead.
                    if (callType == 1) {
                        room?.initVideoRenderer(wkVBinding.targetRender)
                        initFloatWindow(true)
                    }
                }
            }else{
                WKLogUtils.d("devlog   第二次启动..........")
                // The second launch of an ongoing call restarts event collection. One-to-one voice
                // calls resume readiness monitoring; video and group calls go straight to the live
                // UI.
                collectEvents()
                lifecycleScope.launch {
                    restoreAudioReadinessOrVideoCall()
                }

                LiveKitManagerV2.getInstance().startKeepLiveService(this.applicationContext)
                if (callType == 1) {
                    // Any failure while rebinding the video of the existing call ends the call and
                    // closes the screen.
                    try {
                        room?.initVideoRenderer(wkVBinding.targetRender)
                        LiveKitManagerV2.getInstance().getTargetParticipant()?.let { initTargetRender(it) }
                        lifecycleScope.launch { initFloatWindow(false) }
                    } catch(e:Exception) {
                        e.printStackTrace()
                        exitCalling()
                        finish()
                    }
                }
            }
        }

    }

    override fun initListener() {
        SingleClickUtil.onSingleClick(wkVBinding.ivBtnCancel) {
            exitCalling()
        }

        SingleClickUtil.onSingleClick(wkVBinding.ivAudioBtnCancel) {
            exitCalling()
        }

        SingleClickUtil.onSingleClick(wkVBinding.ivCoverStatus) {
            lifecycleScope.launch {
                // The camera switch acts on the local participant's current video track, and does
                // nothing when no local video track exists.
                val camera = localParticipant?.let { LiveKitManagerV2.getInstance().getVideoTrack(it) } as? LocalVideoTrack
                camera?.switchCamera()
            }
        }
        SingleClickUtil.onSingleClick(wkVBinding.ivScope) {
            LiveKitManagerV2.getInstance().minimize(this@LiveVideoCallingActivity)
        }
        SingleClickUtil.onSingleClick(wkVBinding.ivMicStatus) {
            toggleMicrophone()
        }
        SingleClickUtil.onSingleClick(wkVBinding.ivSpeakerStatus) {
            lifecycleScope.launch {
                // The speaker and camera buttons do nothing until a remote participant has been
                // seen by the readiness loop.
                if (hasRemoteParticipantJoined == false) {
                    return@launch
                }
                toggleSpeakerphone()
            }
        }
        SingleClickUtil.onSingleClick(wkVBinding.ivCameraStatus) {
            lifecycleScope.launch {
                if (hasRemoteParticipantJoined == false) {
                    return@launch
                }
                localParticipant?.let {
                    val isEnabled = it.isCameraEnabled
                    it.setCameraEnabled(!isEnabled)
                    // The buttons are drawn with the value just requested, not read back from the
                    // participant.
                    renderCameraState(enabled = !isEnabled)
                }
            }
        }

        // 点击视频区域切换底部控制条显隐
        wkVBinding.llyFullTouch.setOnTouchListener { v, event ->
            WKLogUtils.d("devlog --llyFullTouch--OnTouch  action: ${event.action}")
            // Each press toggles the bottom controls between VISIBLE and INVISIBLE. The view's own
            // onTouchEvent result is returned so the usual touch handling still runs.
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (wkVBinding.llyBtnsContainer.visibility == View.VISIBLE) {
                    wkVBinding.llyBtnsContainer.visibility = View.INVISIBLE
                }else {
                    wkVBinding.llyBtnsContainer.visibility = View.VISIBLE
                }
            }
            v.onTouchEvent(event)
        }

    }


    /**
     * Idempotent: once mineRender is set, later calls return at once. The local track is attached
     * in a coroutine after the renderer is set up.
     */
    fun initFloatWindow(first: Boolean) {
        if (null != mineRender) {
            return
        }
        mineRender = wkVBinding.mineRender

        mineRender?.setClipToOutline(true)
        mineRender?.visibility = View.VISIBLE

        lifecycleScope.launch {
            val render = mineRender ?: return@launch
            room?.initVideoRenderer(render)
            val camera = localParticipant?.let { LiveKitManagerV2.getInstance().getVideoTrack(it) } as? LocalVideoTrack
            if (camera != null) {
                mineVideoTrack = camera
                camera.addRenderer(render)
            }
        }

        // A tap on the small window swaps the two tracks between the renderers and flips
        // showModal. For example, from 0 the local track moves to targetRender and the remote
        // track to mineRender.
        mineRender?.setOnClickListener {
            if (showModal == 0) {
                mineVideoTrack?.removeRenderer(mineRender!!)
                targetVideoTrack?.removeRenderer(wkVBinding.targetRender)
                mineVideoTrack?.addRenderer(wkVBinding.targetRender)
                targetVideoTrack?.addRenderer(mineRender!!)
                showModal = 1
            } else {
                mineVideoTrack?.removeRenderer(wkVBinding.targetRender)
                targetVideoTrack?.removeRenderer(mineRender!!)
                mineVideoTrack?.addRenderer(mineRender!!)
                targetVideoTrack?.addRenderer(wkVBinding.targetRender)
                showModal = 0
            }
        }
    }

    fun collectEvents() {
        // Cancels any previous collector, so only one job collects events at a time. The collector
        // is given this activity and the room captured at launch.
        roomEventsJob?.cancel()
        roomEventsJob = lifecycleScope.launch {
            val currentRoom = room ?: return@launch
            // Listen for room events using collect
            currentRoom.events.events.collect(CallerRoomEventCollector<RoomEvent>(this@LiveVideoCallingActivity, currentRoom))
        }
    }
    fun initAudioView() {
            // Voice layout: shows the target's name, avatar and blurred background, and hides the
            // camera controls and the video renderer.
            if(callType==2) {
                wkVBinding.llyUserContainer.visibility = View.VISIBLE
                wkVBinding.tvTargetName.text = channelName
                wkVBinding.blurLogo.visibility = View.VISIBLE
                val avatarUrl = WKConstants.getAvatarURL(channelId, channelType)
                GlideUtils.getInstance().showImgAsBitmap(this, avatarUrl, wkVBinding.avatarView)
                GlideUtils.getInstance().showBlurImg(this, avatarUrl, wkVBinding.blurLogo, 25, 4)
                wkVBinding.llyAudioCancel.visibility = View.VISIBLE
                wkVBinding.llyCameraStatus.visibility = View.GONE
                wkVBinding.targetRender.visibility = View.GONE
                wkVBinding.ivCoverStatus.visibility = View.GONE
                updateGroupParticipantStatus()
            }
    }

    /**
     * Only for group voice calls. The count is the remote participants plus the local user; for
     * example, 3 remote participants show 4 online.
     */
    internal fun updateGroupParticipantStatus() {
        if (channelType.toInt() != 2 || callType != 2) return
        val total = (room?.remoteParticipants?.size ?: 0) + 1
        wkVBinding.tvTargetStatus.visibility = View.VISIBLE
        wkVBinding.tvTargetStatus.text = "群语音 · ${total}人在线"
    }

    fun onLiving() {
            // Switches to the connected layout. Video hides the caller info; voice hides the video
            // bottom bar and lifts the action row by 88 dp.
            if(callType==1) {
                wkVBinding.llyUserContainer.visibility = View.GONE
                wkVBinding.llyActions.visibility = View.VISIBLE
            }

            if(callType==2){
                wkVBinding.rlyVideoBottom.visibility = View.GONE
                wkVBinding.llyActions.visibility = View.VISIBLE
                // Adjust layout parameters of llyActions

                val layoutParams = wkVBinding.llyActions.layoutParams as ViewGroup.MarginLayoutParams

// Set the desired margins
                layoutParams.setMargins(
                    layoutParams.leftMargin, // Keep the current left margin
                    layoutParams.topMargin, // Keep the current top margin
                    layoutParams.rightMargin, // Keep the current right margin
                    AndroidUtilities.dp2px(
                        applicationContext,
                        88f
                    ) // Specify the new bottom margin value
                )

// Apply the modified layout parameters
                wkVBinding.llyActions.layoutParams = layoutParams

            }

        wkVBinding.llyBtnsContainer.visibility = View.VISIBLE

        // The status line is hidden first; updateGroupParticipantStatus then shows it again with
        // the online count for group voice calls.
        wkVBinding.tvTargetStatus.visibility = View.GONE
        updateGroupParticipantStatus()

        wkVBinding.ivScope.visibility = View.VISIBLE
        wkVBinding.tvCallTime.visibility = View.VISIBLE
        syncActionStatus()

        // The duration callback is produced on Dispatchers.Default, and each text update is posted
        // to Main before it touches the view.
        lifecycleScope.launch(Dispatchers.Default) {
            LiveKitManagerV2.getInstance().startFlashDurationText { durationText ->
                launch(Dispatchers.Main) {
                    wkVBinding.tvCallTime.text = durationText
                }
            }
        }

    }

    @OptIn(ExperimentalCoroutinesApi::class)
    internal fun initTargetRender(par: Participant?) {
        if (room == null) return
        par ?: return
        if (targetVideoTrack != null) return
        targetParticipant = par

        // Build a Flow that tracks this participant's video track publications
        val videoTrackFlow = par::videoTrackPublications.flow
            .map { targetParticipant?.getTrackPublication(Track.Source.CAMERA) }
            .flatMapLatest { publication ->
                publication?.let { it::track.flow } ?: flowOf(null)
            }

        lifecycleScope.launch {
            videoTrackFlow.collect { track ->
                val videoTrack = track as? VideoTrack ?: return@collect
                setupTargetVideoIfNeeded(videoTrack, wkVBinding.targetRender)
            }
        }

        // Also handle tracks already subscribed before Flow started
        LiveKitManagerV2.getInstance().getVideoTrack(targetParticipant!!)?.let {
            setupTargetVideoIfNeeded(it, wkVBinding.targetRender)
        }
    }

    /**
     * Swaps the track bound to the given renderer. A null track leaves the current binding as it
     * is.
     */
    internal fun setupTargetVideoIfNeeded(
        trackValue: VideoTrack?,
        remote: io.livekit.android.renderer.SurfaceViewRenderer
    ) {
        val nextTrack = trackValue ?: return
        targetVideoTrack?.let { previousTrack ->
            previousTrack.removeRenderer(remote)
        }
        targetVideoTrack = nextTrack

        nextTrack.addRenderer(remote)
    }

    /**
     * Restarts any earlier binding job. The retrier gets a track supplier, attach and detach
     * actions, a first-frame probe and a guard that the participant is still in the current room.
     * Only RENDERED and FAILED are logged.
     */
    internal fun bindRemoteVideoWithFirstFrameCheck(participant: Participant) {
        remoteVideoBindingJob?.cancel()
        remoteVideoBindingJob = lifecycleScope.launch {
            when (
                remoteVideoBindingRetrier.bind(
                    { LiveKitManagerV2.getInstance().getVideoTrack(participant) },
                    { track -> setupTargetVideoIfNeeded(track, wkVBinding.targetRender) },
                    { track -> track.removeRenderer(wkVBinding.targetRender) },
                    { track -> awaitFirstRemoteVideoFrame(track) },
                    {
                        room?.let { currentRoom ->
                            isCurrentRoom(currentRoom) &&
                                currentRoom.remoteParticipants.values.contains(participant)
                        } == true
                    },
                )
            ) {
                VideoTrackBindingResult.RENDERED ->
                    Log.i("AcmeVideo", "remote first frame rendered")
                VideoTrackBindingResult.FAILED ->
                    Log.e("AcmeVideo", "remote first frame timed out")
                else -> Unit
            }
        }
    }

    /**
     * Adds a temporary VideoSink that completes on the first frame. It waits up to 2,500 ms and
     * returns false on timeout; the finally block removes the sink even when the wait is
     * cancelled.
     */
    internal suspend fun awaitFirstRemoteVideoFrame(track: VideoTrack): Boolean {
        val rendered = CompletableDeferred<Unit>()
        val listener = VideoSink {
            rendered.complete(Unit)
        }
        track.addRenderer(listener)
        return try {
            withTimeoutOrNull(REMOTE_VIDEO_FIRST_FRAME_TIMEOUT_MS) {
                rendered.await()
                true
            } ?: false
        } finally {
            track.removeRenderer(listener)
        }
    }

    /**
     * Only one initial connect runs at a time, and none starts once exiting or destroyed. If no
     * room config or room exists, the coroutine returns without doing anything.
     */
    fun connect2Room() {
        if (isExiting || isDestroyed) return
        if (initialConnectJob?.isActive == true) return
        initialConnectJob = lifecycleScope.launch {
            val config = LiveKitManagerV2.getInstance().roomConfig ?: return@launch
            val expectedRoom = room ?: return@launch
            try {
                Log.i(
                    "GlobexCall",
                    "caller connect host=${Uri.parse(WKApiConfig.getRtcUrl()).host}",
                )
                connectCallRoom(
                    expectedRoom,
                    WKApiConfig.getRtcUrl(),
                    config.token,
                    LiveKitManagerV2.getInstance().stabilityPolicy.connectTimeoutMs,
                )
                // If the room was replaced or the call exited while connecting, the result is
                // dropped without handling it.
                if (!isCurrentRoom(expectedRoom)) return@launch
                Log.i("GlobexCall", "caller connected")
                handleRoomConnected(expectedRoom)
            } catch (timeout: TimeoutCancellationException) {
                if (!isCurrentRoom(expectedRoom)) return@launch
                Log.e("GlobexCall", "caller connect timed out")
                RtcDiagnostics.report(
                    applicationContext,
                    LiveKitManagerV2.getInstance().roomName,
                    "initial_transport_timeout",
                    "reconnecting",
                    "primary_transport_unavailable",
                )
                // On a connect timeout, one-to-one voice calls try a bounded room replacement;
                // other calls show a toast and exit.
                if (requiresRemoteAudioReadiness()) {
                    startAudioTransportRecovery(expectedRoom, repairPeer = false)
                } else {
                    WKToastUtils.getInstance().showToast("通话连接超时，请稍后再试")
                    exitCalling()
                }
            } catch (cancelled: CancellationException) {
                Log.i("GlobexCall", "caller connect cancelled with activity")
                // Cancellation is rethrown so the cancelled coroutine ends instead of being
                // treated as a connect failure.
                throw cancelled
            } catch (error: Exception) {
                if (!isCurrentRoom(expectedRoom)) return@launch
                Log.e("GlobexCall", "caller connect failed: ${error.javaClass.simpleName}")
                WKToastUtils.getInstance().showToast("语音连接失败，请检查网络后重试")
                exitCalling()
            }
        }
    }

    fun releaseRender() {
        remoteVideoBindingJob?.cancel()
        remoteVideoBindingJob = null
        // Detaches according to the current layout. With showModal 1 the remote track sits on
        // mineRender and the local track on targetRender, so the pairs are reversed.
        if (showModal == 0) {
            mineRender?.let { mineVideoTrack?.removeRenderer(it) }
            targetVideoTrack?.removeRenderer(wkVBinding.targetRender)
        } else {
            mineRender?.let { targetVideoTrack?.removeRenderer(it) }
            mineVideoTrack?.removeRenderer(wkVBinding.targetRender)
        }
        mineRender = null
        mineVideoTrack = null
        targetVideoTrack = null
    }

    fun exitCalling() {
        // isExiting is set first so every isCurrentRoom check in flight turns false. Jobs and the
        // readiness policy are then stopped before the server is told.
        if (isExiting) return
        isExiting = true
        initialConnectJob?.cancel()
        getAudioRepairSession().stop()
        roomEventsJob?.cancel()
        audioRecoveryJob?.cancel()
        participantDisconnectedAt = 0L
        mediaReadinessJob?.cancel()
        LiveKitManagerV2.getInstance().callMediaReadinessPolicy.stop()
        releaseRender()
        val roomName = LiveKitManagerV2.getInstance().roomConfig?.room_name
        // With no room name there is nothing to cancel on the server, so cleanup runs at once.
        if (roomName.isNullOrEmpty()) {
            finishExitCalling()
            return
        }
        val duration = CallConnectionEvidence.durationMs(
            hasRemoteParticipantJoined,
            LiveKitManagerV2.getInstance().startTimeMillis,
            System.currentTimeMillis(),
        )
        // The empty string, joined flag and duration go with the cancel request. Success and
        // failure both finish the exit on the UI thread.
        LiveKitModel.getInstance().videoCallCancel(
            roomName,
            "",
            hasRemoteParticipantJoined,
            duration,
            object : IRequestResultListener<CommonResponse> {
                override fun onSuccess(result: CommonResponse?) {
                    runOnUiThread { finishExitCalling() }
                }

                override fun onFail(code: Int, msg: String?) {
                    WKLogUtils.e("LiveVideoCallingActivity cancel failed: $code $msg")
                    runOnUiThread { finishExitCalling() }
                }
            },
        )
        // If the server does not answer within 1,500 ms, cleanup runs anyway; exitCleanupStarted
        // makes any later call a no-op.
        wkVBinding.root.postDelayed({ finishExitCalling() }, CANCEL_REQUEST_TIMEOUT_MS)
    }

    /**
     * Clears the manager's config and call state, then cancels lifecycleScope so no coroutine
     * outlives the exit. It disposes the local participant, releases the room and finishes the
     * activity.
     */
    private fun finishExitCalling() {
        if (exitCleanupStarted) return
        exitCleanupStarted = true
        LiveKitManagerV2.getInstance().roomConfig = null
        LiveKitManagerV2.getInstance().exitCalling(this.applicationContext)

        lifecycleScope.cancel()
        if (room != null) {
            try {
                room?.localParticipant?.dispose()
            }catch (e:Exception){
                e.printStackTrace()
            }

            room?.release()
        }
        room = null
        finish()
    }

    /**
     * Swipe-to-finish shrinks the call to the floating window; the call keeps running.
     */
    override fun scrollToFinishActivity() {
        // Instead of killing the service (mini-window), just minimize to floating window
        LiveKitManagerV2.getInstance().minimize(this)
    }

    // 用户主动离开页面时缩小为悬浮窗，通话继续。
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Skipped while finishing or exiting, so hanging up does not also open the floating
        // window.
        if (!isFinishing && !isExiting) {
            LiveKitManagerV2.getInstance().minimize(this)
        }
    }

    override fun onDestroy() {
        // Stops this activity's jobs and its endpoint handler, audio router and renderer bindings
        // before the base class is destroyed.
        roomEventsJob?.cancel()
        audioRecoveryJob?.cancel()
        mediaReadinessJob?.cancel()
        EndpointManager.getInstance().remove("live_video_peer_accepted")
        callAudioRouter.release()
        releaseRender()
        super.onDestroy()
        // The call is ended here only when the activity is truly going away. A configuration
        // change, a minimized call (isMinimized) or an exit already in progress skip it.
        if (!isChangingConfigurations && !LiveKitManagerV2.getInstance().isMinimized && !isExiting) {
            exitCalling()
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        WKLogUtils.d("devlog : onDestroy  isReduce2 ${LiveKitManagerV2.getInstance().isMinimized}")
    }

    /**
     * Only for voice calls before any peer has been seen. It may be called from outside the UI
     * thread, so the status update is posted there.
     */
    private fun onPeerAccepted() {
        if (hasRemoteParticipantJoined || callType != 2) return
        runOnUiThread {
            wkVBinding.tvTargetStatus.visibility = View.VISIBLE
            wkVBinding.tvTargetStatus.text = "对方已接听，正在连接…"
        }
    }

    /**
     * True only for one-to-one voice calls: callType 2 with channelType 1 gives true, callType 2
     * with channelType 2 gives false, and callType 1 always gives false.
     */
    internal fun requiresRemoteAudioReadiness(): Boolean =
        callType == 2 &&
            channelType.toInt() != 2

    /**
     * Video and group voice calls are marked live right away; one-to-one voice waits until the
     * remote audio is confirmed.
     */
    internal fun restoreAudioReadinessOrVideoCall() {
        if (!requiresRemoteAudioReadiness()) {
            onLiving()
            return
        }
        monitorRemoteAudio()
    }

    /**
     * Starts one polling loop per room. Each helper is created fresh here, so its timers and
     * counters reset each time the loop is restarted after a room replacement.
     */
    internal fun monitorRemoteAudio() {
        if (!requiresRemoteAudioReadiness()) return
        if (mediaReadinessJob?.isActive == true) return
        if (isExiting) return
        val expectedRoom = room ?: return
        val liveKitManager = LiveKitManagerV2.getInstance()
        if (liveKitManager.roomName.isBlank()) return
        val readinessPolicy = CallRemoteAudioMonitor(liveKitManager.callMediaReadinessPolicy)
        val diagnosticsPolicy = CallDiagnosticSamplingPolicy()
        val transportWatchdog = CallTransportWatchdog(liveKitManager.stabilityPolicy.reconnectTimeoutMs)
        val mediaDiagnostics = CallMediaDiagnostics()
        val packetWatchdog = CallAudioPacketWatchdog()
        mediaReadinessJob = lifecycleScope.launch {
            // The loop ends when the job is cancelled, the call exits or the manager's room is no
            // longer this room.
            while (isActive && !isExiting && liveKitManager.room === expectedRoom) {
                // Recovery starts only when the stability policy is on, the transport watchdog
                // reports a timeout and no recovery budget is in use. The loop then breaks, and
                // the replacement room starts a new one.
                if (
                    liveKitManager.stabilityPolicy.enabled &&
                    transportWatchdog.timedOut(
                        expectedRoom.state == Room.State.CONNECTED,
                        SystemClock.elapsedRealtime(),
                    ) &&
                    !liveKitManager.recoveryBudget.isActive()
                ) {
                    RtcDiagnostics.report(
                        applicationContext,
                        liveKitManager.roomName,
                        "transport_reconnect_timeout",
                        "reconnecting",
                    )
                    startAudioTransportRecovery(expectedRoom, repairPeer = false)
                    break
                }
                // A peer is taken into account only while the room is CONNECTED; during
                // reconnection the snapshot reports no peer.
                val peer = if (expectedRoom.state == Room.State.CONNECTED) {
                    expectedRoom.remoteParticipants.values.firstOrNull()
                } else {
                    null
                }
                val publication = peer?.let(liveKitManager::getAudioPublication)
                // "subscribed" needs both a subscribed publication and an AudioTrack on it. muted
                // stays null when there is no publication, and canResubscribe needs
                // subscriptionAllowed to be true.
                val snapshot = RemoteAudioState(
                    peer != null,
                    publication?.subscribed == true &&
                        publication.track is AudioTrack,
                    publication?.muted,
                    publication?.subscriptionAllowed == true,
                )
                // The state string is both the report detail and the value shouldReport compares,
                // together with the clock, to decide when to report.
                val diagnosticState =
                    "room=${expectedRoom.state};peer=${snapshot.peerPresent};" +
                        "subscribed=${snapshot.subscribed};muted=${snapshot.muted};" +
                        "allowed=${snapshot.canResubscribe};mic=${expectedRoom.localParticipant.isMicrophoneEnabled};" +
                        "speaker=${isSpeakerphoneSelected()}"
                if (diagnosticsPolicy.shouldReport(
                        SystemClock.elapsedRealtime(),
                        diagnosticState,
                    )
                ) {
                    RtcDiagnostics.report(
                        applicationContext,
                        liveKitManager.roomName,
                        "audio_health",
                        expectedRoom.state.toString(),
                        detail = diagnosticState,
                    )
                    RtcDiagnostics.reportRtpStats(
                        applicationContext,
                        liveKitManager.roomName,
                        expectedRoom,
                    ) {
                        isCurrentRoom(expectedRoom) && liveKitManager.room === expectedRoom
                    }
                }
                if (mediaDiagnostics.shouldSample(SystemClock.elapsedRealtime())) {
                    // Sampling errors other than cancellation give a null sample, which is still
                    // passed to the packet watchdog.
                    val mediaSample = try {
                        mediaDiagnostics.sample(
                            applicationContext,
                            liveKitManager.roomName,
                            expectedRoom,
                            SystemClock.elapsedRealtime(),
                        ) { isCurrentRoom(expectedRoom) }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        null
                    }
                    // The sample suspends, so the room is checked again before acting on the
                    // result.
                    if (!isCurrentRoom(expectedRoom)) break
                    // When the watchdog sees no progress in received packets, the stall is
                    // reported with a 20,000 ms window and recovery starts without asking the peer
                    // to repair.
                    if (
                        packetWatchdog.observe(
                            mediaSample,
                            SystemClock.elapsedRealtime(),
                        )
                    ) {
                        RtcDiagnostics.report(
                            applicationContext,
                            liveKitManager.roomName,
                            "remote_audio_packets_stalled",
                            expectedRoom.state.toString(),
                            reason = "rx_packets_no_progress",
                            detail =
                                "packets=${mediaSample?.packets};" +
                                    "window_ms=20000",
                        )
                        startAudioTransportRecovery(expectedRoom, repairPeer = false)
                        break
                    }
                }
                // Seeing the peer once marks the call as joined, clears any pending disconnect
                // time and stops the ringtone.
                if (peer != null) {
                    hasRemoteParticipantJoined = true
                    liveKitManager.peerAccepted = true
                    participantDisconnectedAt = 0L
                    GGVideoApplication.getInstance().stopRinging()
                }
                try {
                    // The policy gets the time, the snapshot, a liveness guard and an action that
                    // sets the publication's subscription, and returns the next action.
                    when (
                        readinessPolicy.observe(
                            SystemClock.elapsedRealtime(),
                            snapshot,
                            { isActive && !isExiting && liveKitManager.room === expectedRoom },
                            { subscribed -> publication?.setSubscribed(subscribed) },
                        )
                    ) {
                        CallMediaReadinessAction.MARK_CONNECTED -> {
                            // Runs the first time, and again when audio is subscribed while a
                            // recovery was running. startTimeMillis is set only while it is 0, so
                            // the call timer survives a room replacement.
                            if (!peerMediaConnectedHandled ||
                                (snapshot.subscribed && audioRecoveryInProgress)
                            ) {
                                peerMediaConnectedHandled = true
                                audioRecoveryInProgress = false
                                if (liveKitManager.startTimeMillis == 0L) {
                                    liveKitManager.startTimeMillis = System.currentTimeMillis()
                                }
                                onLiving()
                                liveKitManager.startKeepLiveService(applicationContext)
                                Log.i("AcmeCall", "caller remote_audio_ready")
                                RtcDiagnostics.report(
                                    applicationContext,
                                    liveKitManager.roomName,
                                    "remote_audio_ready",
                                    expectedRoom.state.toString(),
                                    detail = diagnosticState,
                                )
                            }
                        }
                        // Asks for recovery with the default repairPeer true, so after
                        // reconnecting the peer is also asked to republish its microphone.
                        CallMediaReadinessAction.REQUEST_RECOVERY -> {
                            audioRecoveryInProgress = true
                            wkVBinding.tvTargetStatus.visibility = View.VISIBLE
                            wkVBinding.tvTargetStatus.text = "语音链路不稳定，正在恢复…"
                            Log.w("AcmeCall", "caller remote_audio_resubscribe_requested")
                            RtcDiagnostics.report(
                                applicationContext,
                                liveKitManager.roomName,
                                "remote_audio_resubscribe_requested",
                                expectedRoom.state.toString(),
                                detail = diagnosticState,
                            )
                            startAudioTransportRecovery(expectedRoom)
                        }
                        CallMediaReadinessAction.NONE -> {
                            // While waiting for audio, the timer is hidden. Once the peer has
                            // joined, the status shows that it answered and voice is being set up.
                            if (!peerMediaConnectedHandled && !audioRecoveryInProgress) {
                                wkVBinding.tvCallTime.visibility = View.GONE
                                if (peer != null) {
                                    wkVBinding.tvTargetStatus.visibility = View.VISIBLE
                                    wkVBinding.tvTargetStatus.text = "对方已接听，正在建立语音…"
                                }
                            }
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Log.w(
                        "AcmeCall",
                        "caller remote_audio_resubscribe_failed: ${error.javaClass.simpleName}",
                    )
                    RtcDiagnostics.report(
                        applicationContext,
                        liveKitManager.roomName,
                        "remote_audio_resubscribe_failed",
                        expectedRoom.state.toString(),
                        reason = error.javaClass.simpleName,
                    )
                    startAudioTransportRecovery(expectedRoom)
                }
                // Polling period; each pass rebuilds the snapshot from the room's current state.
                delay(500L)
            }
        }
    }

    /**
     * Refreshes all three buttons from the participant and the router. A missing participant shows
     * the microphone and camera as off.
     */
    internal fun syncActionStatus() {
        if (localParticipant == null) {
            localParticipant = room?.localParticipant
        }
        renderMicState(localParticipant?.isMicrophoneEnabled ?: false)
        renderCameraState(localParticipant?.isCameraEnabled ?: false)
        renderSpeakerState(isSpeakerphoneSelected())
    }

    /**
     * The delay lets the SDK update its state first; 120 ms by default, 200 ms after microphone
     * operations.
     */
    internal fun syncActionStatusLater(delayMs: Long = 120L) {
        lifecycleScope.launch {
            delay(delayMs)
            syncActionStatus()
        }
    }

    private fun renderMicState(enabled: Boolean) {
        // The selected state means "off" in each of the three render methods.
        wkVBinding.ivMicStatus.isSelected = !enabled
        wkVBinding.tvMicStatus.text = if (enabled) "麦克风已开" else "麦克风已关"
    }

    private fun renderSpeakerState(enabled: Boolean) {
        wkVBinding.ivSpeakerStatus.isSelected = !enabled
        wkVBinding.tvSpeakerStatus.text = if (enabled) "扬声器已开" else "扬声器已关"
    }

    private fun renderCameraState(enabled: Boolean) {
        wkVBinding.ivCameraStatus.isSelected = !enabled
        wkVBinding.tvCameraStatus.text = if (enabled) "摄像头已开" else "摄像头已关"
        // Turning the camera on shows mineRender, and with showModal 1 also targetRender. Turning
        // it off hides only the view that holds the local track: mineRender for 0, targetRender
        // for 1.
        if (enabled) {
            if (showModal == 0) {
                mineRender?.visibility = View.VISIBLE
            } else {
                wkVBinding.targetRender.visibility = View.VISIBLE
                mineRender?.visibility = View.VISIBLE
            }
        } else {
            if (showModal == 0) {
                mineRender?.visibility = View.INVISIBLE
            } else {
                wkVBinding.targetRender.visibility = View.INVISIBLE
            }
        }
    }

    internal fun isSpeakerphoneSelected(): Boolean =
        callAudioRouter.isSpeakerphoneSelected()

    /**
     * After a reconnect, it reconciles the microphone with the stored intent, rebinds the router
     * to the room and restores the chosen output. A 5 s check then follows.
     */
    internal suspend fun restoreAudioAfterReconnect() {
        val expectedRoom = room ?: return
        localParticipant = expectedRoom.localParticipant
        restoreSdkMicrophoneIntent(expectedRoom)
        if (!isCurrentRoom(expectedRoom)) return
        callAudioRouter.bind(expectedRoom)
        callAudioRouter.restoreSelection()
        syncActionStatusLater(200L)
        microphoneReconnectCheckJob?.cancel()
        microphoneReconnectCheckJob = lifecycleScope.launch {
            delay(5_000L)
            if (!isCurrentRoom(expectedRoom) ||
                expectedRoom.state != Room.State.CONNECTED ||
                !microphoneDesiredEnabled
            ) {
                return@launch
            }
            // Exactly one live microphone publication counts as restored. 0 or 2 are reported, and
            // then lead to recovery for one-to-one voice or a toast otherwise.
            val microphones = expectedRoom.localParticipant.trackPublications.values.count {
                it.source == Track.Source.MICROPHONE && it.track is AudioTrack
            }
            if (microphones == 1) {
                return@launch
            }
            RtcDiagnostics.report(
                applicationContext,
                LiveKitManagerV2.getInstance().roomName,
                "microphone_sdk_restore_failed",
                "connected",
                reason = "publications=$microphones",
            )
            if (requiresRemoteAudioReadiness()) {
                startAudioTransportRecovery(expectedRoom, repairPeer = false)
            } else {
                WKToastUtils.getInstance().showToast("麦克风未能恢复，请挂断后重拨")
            }
        }
    }

    /**
     * Only local microphone publications that carry an AudioTrack are reconciled. The mute action
     * sets muted to the opposite of the desired state, so desired on gives muted false.
     */
    internal fun restoreSdkMicrophoneIntent(expectedRoom: Room) {
        val publications = expectedRoom.localParticipant.trackPublications.values
            .filterIsInstance<LocalTrackPublication>()
            .filter { it.source == Track.Source.MICROPHONE && it.track is AudioTrack }
        val result = reconcileReconnectedMicrophone(
            publications,
            microphoneDesiredEnabled,
            { isCurrentRoom(expectedRoom) },
        ) { publication, enabled ->
            publication.muted = !enabled
        }
        // A superseded result is not reported; any other result is reported by its lowercase name.
        if (result == ReconnectedMicrophoneResult.SUPERSEDED) return
        RtcDiagnostics.report(
            applicationContext,
            LiveKitManagerV2.getInstance().roomName,
            "microphone_reconnect_reconcile",
            "connected",
            reason = result.name.lowercase(Locale.ROOT),
        )
    }

    /**
     * Runs once per room, and only for the current, CONNECTED room. roomConnectedHandled is set
     * before the first suspension, so a second caller cannot also get through.
     */
    internal suspend fun handleRoomConnected(expectedRoom: Room) {
        if (
            roomConnectedHandled ||
            !isCurrentRoom(expectedRoom) ||
            expectedRoom.state != Room.State.CONNECTED
        ) {
            return
        }
        roomConnectedHandled = true
        localParticipant = expectedRoom.localParticipant
        runCatching {
            // 视频通话开启摄像头，语音通话关闭摄像头
            expectedRoom.localParticipant.setCameraEnabled(callType == 1)
        }.onFailure { error ->
            if (error is NotImplementedError) {
                Log.w("CameraAvailability", "Camera capturer unavailable", error)
                val context = WKBaseApplication.getInstance().application
                context?.let {
                    Toast.makeText(it, "摄像头暂不可用，请检查权限或使用语音通话", Toast.LENGTH_LONG).show()
                }
            } else {
                throw error
            }
        }
        if (!isCurrentRoom(expectedRoom)) return
        callAudioRouter.bind(expectedRoom)
        // The output chosen before the room was replaced is restored only on the replacement path.
        if (preserveSelectedOutputOnConnect) {
            callAudioRouter.restoreSelection()
        }
        // 按当前的麦克风意图恢复发布状态
        restoreMicrophoneIntent(expectedRoom)
        // Restoring the microphone suspends, so the room is checked again before the UI and
        // monitor are updated.
        if (!isCurrentRoom(expectedRoom)) return
        speakerphoneDesiredEnabled = isSpeakerphoneSelected()
        syncActionStatus()
        monitorRemoteAudio()
    }

    /**
     * Each async step uses this to drop its result when the call is exiting, the activity is
     * destroyed, or the room has been replaced here or in the manager.
     */
    internal fun isCurrentRoom(expectedRoom: Room): Boolean =
        !isExiting &&
            !isDestroyed &&
            room === expectedRoom &&
            LiveKitManagerV2.getInstance().isActiveCallRoom(expectedRoom)

    /**
     * True while a transport recovery or resubscribe is running. It lets MARK_CONNECTED run again
     * and keeps the waiting text from covering the recovery status.
     */
    private var audioRecoveryInProgress = false

    private fun toggleMicrophone() {
        val expectedRoom = room ?: return
        if (!isCurrentRoom(expectedRoom)) return
        // The next intent depends on both the current intent and whether the last operation
        // failed. The operation id is then increased, so the guards of any publish or disable
        // still running fail and that operation stops.
        microphoneDesiredEnabled = nextMicrophoneToggleIntent(
            microphoneDesiredEnabled,
            getAudioRepairSession().microphoneOperationFailed,
        )
        getAudioRepairSession().microphoneOperationId += 1L
        lifecycleScope.launch {
            restoreMicrophoneIntent(expectedRoom)
        }
    }

    /**
     * When the microphone is wanted it is published. Otherwise it is disabled with retries,
     * success meaning that no microphone publication still has a track.
     */
    private suspend fun restoreMicrophoneIntent(expectedRoom: Room) {
        if (microphoneDesiredEnabled) {
            publishMicrophone(expectedRoom)
            return
        }
        val operationId = getAudioRepairSession().microphoneOperationId
        val participant = expectedRoom.localParticipant
        val succeeded = microphonePublishRetrier.disable(
            {
                participant.setMicrophoneEnabled(false)
            },
            {
                participant.trackPublications.values.any {
                    it.source == Track.Source.MICROPHONE && it.track != null
                }
            },
            { isCurrentRoom(expectedRoom) && !microphoneDesiredEnabled &&
                getAudioRepairSession().microphoneOperationId == operationId },
        )
        // The failure flag is written only if the room is still current and no newer toggle has
        // changed the operation id.
        if (!isCurrentRoom(expectedRoom) ||
            getAudioRepairSession().microphoneOperationId != operationId
        ) {
            return
        }
        getAudioRepairSession().microphoneOperationFailed = !succeeded
        syncActionStatusLater(200L)
    }

    private fun startAudioTransportRecovery(expectedRoom: Room, repairPeer: Boolean = true) {
        // Only for one-to-one voice calls on the current room, with no recovery already running. A
        // peer repair also needs the stability policy on, and the shared budget must accept the
        // start.
        if (!requiresRemoteAudioReadiness() || !isCurrentRoom(expectedRoom)) return
        if (audioRecoveryJob?.isActive == true) return
        val liveKitManager = LiveKitManagerV2.getInstance()
        if (!liveKitManager.stabilityPolicy.enabled && repairPeer) return
        val budget = liveKitManager.recoveryBudget
        if (!budget.begin()) return
        audioRecoveryJob = lifecycleScope.launch {
            try {
                audioRecoveryInProgress = true
                wkVBinding.tvCallTime.visibility = View.GONE
                wkVBinding.tvTargetStatus.visibility = View.VISIBLE
                wkVBinding.tvTargetStatus.text = "网络恢复中，请保持接听…"
                // A thrown replacement error is reported and counts as not connected; cancellation
                // is rethrown.
                val connected = runCatching {
                    replaceAudioRoom(
                        expectedRoom,
                        liveKitManager.stabilityPolicy.connectTimeoutMs,
                    )
                }.getOrElse { error ->
                    if (error is CancellationException) throw error
                    reportAudioReplacementFailure(error.javaClass.simpleName)
                    false
                }
                val currentRoom = room
                // The peer repair request is sent over the data channel only after a successful
                // reconnect of the current room when repairPeer is set. A failed send is only
                // logged.
                if (connected && currentRoom != null && isCurrentRoom(currentRoom) &&
                    currentRoom.state == Room.State.CONNECTED && repairPeer
                ) {
                    if (!DataChannelAudioRepairProtocol.didSendRequest(
                            getAudioRepairSession().sendMicrophoneRepairRequest()
                        )
                    ) {
                        Log.w("AcmeCall", "caller remote_audio_repair_request_failed")
                    }
                }
            } finally {
                // The budget is always released. The job field is cleared only if it still points
                // to this job, so a newer job is not lost.
                budget.finish()
                if (audioRecoveryJob === this@launch) {
                    audioRecoveryJob = null
                }
            }
        }
    }

    /**
     * Needs a non-blank active token. The output route is captured before the swap so
     * handleRoomConnected can restore it.
     */
    internal suspend fun replaceAudioRoom(expectedRoom: Room, timeoutMs: Long): Boolean {
        val liveKitManager = LiveKitManagerV2.getInstance()
        if (!isCurrentRoom(expectedRoom)) return false
        val token = liveKitManager.activeCallToken()?.takeIf { it.isNotBlank() } ?: return false
        callAudioRouter.captureSelection()
        preserveSelectedOutputOnConnect = true
        try {
            val replacement = liveKitManager.replaceRoomForMediaRecovery(
                applicationContext,
                expectedRoom,
            ) {
                // The manager runs this before the swap: it stops the old room's monitor and event
                // jobs and resets the per-room flags, so the replacement starts clean.
                mediaReadinessJob?.cancel()
                mediaReadinessJob = null
                roomEventsJob?.cancel()
                roomEventsJob = null
                roomConnectedHandled = false
                participantDisconnectedAt = 0L
            } ?: return false
            // The new room becomes current before connecting, and its event collector starts at
            // once so no events are missed.
            room = replacement
            localParticipant = replacement.localParticipant
            targetParticipant = null
            collectEvents()
            RtcDiagnostics.report(
                applicationContext,
                liveKitManager.roomName,
                "media_transport_recovery",
                "reconnecting",
                reason = "bounded_full_room_rejoin",
            )
            // Only a timeout is turned into false here; other connect errors reach the outer catch
            // and are reported by their class name.
            val connected = try {
                connectCallRoom(
                    replacement,
                    WKApiConfig.getRtcUrl(),
                    token,
                    timeoutMs,
                )
                true
            } catch (timeout: TimeoutCancellationException) {
                false
            }
            if (!connected) {
                reportAudioReplacementFailure("replacement_connect_timeout")
                return false
            }
            if (!isCurrentRoom(replacement)) return false
            handleRoomConnected(replacement)
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            reportAudioReplacementFailure(error.javaClass.simpleName)
            return false
        } finally {
            // Cleared on every exit path so later normal connects keep the default output route.
            preserveSelectedOutputOnConnect = false
        }
    }

    private fun reportAudioReplacementFailure(reason: String) {
        // After exit starts, failures are neither shown nor reported.
        if (isExiting || isDestroyed) return
        wkVBinding.tvTargetStatus.visibility = View.VISIBLE
        wkVBinding.tvTargetStatus.text = "语音恢复失败，请挂断后重拨"
        RtcDiagnostics.report(
            applicationContext,
            LiveKitManagerV2.getInstance().roomName,
            "media_transport_recovery_failed",
            "disconnected",
            reason = reason,
        )
    }

    /**
     * expectedPeer is null when there are 0 or more than one remote participants. tryRespond gets
     * the topic, payload, sender, expected peer, call kind and participant count, and decides
     * whether to act.
     */
    internal fun handlePeerMicrophoneRepairRequest(
        expectedRoom: Room,
        event: RoomEvent.DataReceived,
    ) {
        if (!isCurrentRoom(expectedRoom)) return
        val expectedPeer = expectedRoom.remoteParticipants.values.singleOrNull()
        val shouldRepair = getAudioRepairSession().tryRespond(
            expectedRoom,
            event.topic,
            event.data,
            event.participant?.identity?.toString(),
            expectedPeer?.identity?.toString(),
            requiresRemoteAudioReadiness(),
            expectedRoom.remoteParticipants.size,
        )
        if (!shouldRepair) return
        val operationId = getAudioRepairSession().microphoneOperationId
        lifecycleScope.launch {
            // If the microphone is wanted it is republished. Otherwise only the buttons are
            // refreshed, and only if no toggle happened since the request.
            if (microphoneDesiredEnabled) {
                publishMicrophone(expectedRoom)
            } else if (isCurrentRoom(expectedRoom) &&
                getAudioRepairSession().microphoneOperationId == operationId
            ) {
                syncActionStatusLater()
            }
        }
    }

    /**
     * Defaults to the current room. The operation id is captured at entry, so a toggle during the
     * retries makes the guard fail and the result comes back as SUPERSEDED.
     */
    private suspend fun publishMicrophone(expectedRoom: Room? = room) {
        val expectedRoom = expectedRoom ?: return
        if (!isCurrentRoom(expectedRoom)) return
        val participant = expectedRoom.localParticipant.also { localParticipant = it }
        val operationId = getAudioRepairSession().microphoneOperationId
        when (val result = microphonePublishRetrier.publish(
            {
                participant.setMicrophoneEnabled(true)
            },
            {
                participant.trackPublications.values.any {
                    it.source == Track.Source.MICROPHONE && it.track != null
                }
            },
            { isCurrentRoom(expectedRoom) && microphoneDesiredEnabled &&
                getAudioRepairSession().microphoneOperationId == operationId },
        )) {
            MicrophonePublishResult.PUBLISHED -> {
                getAudioRepairSession().microphoneOperationFailed = false
                Log.i("AcmeCall", "caller microphone published")
            }
            // A final failure sets the failure flag, which the next toggleMicrophone reads to
            // choose its intent, and warns the user with a toast.
            MicrophonePublishResult.FAILED -> {
                getAudioRepairSession().microphoneOperationFailed = true
                Log.e("AcmeCall", "caller microphone publish failed after retry")
                WKToastUtils.getInstance().showToast("麦克风未能开启，对方可能听不到你说话")
            }
            MicrophonePublishResult.SUPERSEDED -> {
                Log.i("AcmeCall", "caller microphone publish superseded")
            }
        }
        syncActionStatusLater(200L)
    }

    private fun requestNeededPermissions(onHasPermissions:()->Unit) {
        // The callback runs only when every requested permission is granted; each denied one shows
        // its own toast.
        val requestPermissionLauncher =
            registerForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions()
            ) { grants ->
                var hasDenied = false
                for ((key, value) in grants) {
                    if (!value) {
                        Toast.makeText(
                            this, "Missing permission: $key",
                            Toast.LENGTH_SHORT
                        ).show()
                        hasDenied = true
                    }
                }
                if(!hasDenied) onHasPermissions()
            }

        // Video calls need the microphone and camera, voice calls only the microphone.
        val permissions =
            if (callType == 1) listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,)
            else listOf(Manifest.permission.RECORD_AUDIO,)

        // Check which permissions are missing
        val permissionsToRequest = permissions.filter {
            ContextCompat.checkSelfPermission(
                this,
                it
            ) == PackageManager.PERMISSION_DENIED
        }

        // Request only the missing permissions
        if (permissionsToRequest.isNotEmpty()) {
            requestPermissionLauncher.launch(permissionsToRequest.toTypedArray())
        }else{

            // When everything is already granted, the callback runs right away, without a request.
            onHasPermissions()
        }


    }

    private companion object {
        const val PARTICIPANT_DISCONNECT_GRACE_MS = 60_000L
        const val INVITE_TIMEOUT_MS = 70_000L
        /**
         * Used by awaitFirstRemoteVideoFrame: 2,500 ms to wait for the first remote frame.
         */
        const val REMOTE_VIDEO_FIRST_FRAME_TIMEOUT_MS = 2_500L
        /**
         * Used by exitCalling: after 1,500 ms the exit cleanup runs, whether or not the cancel
         * request has answered.
         */
        const val CANCEL_REQUEST_TIMEOUT_MS = 1_500L
    }
}
