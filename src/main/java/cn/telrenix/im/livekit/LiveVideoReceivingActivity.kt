/*
 * Runs the callee screen of a LiveKit call. It shows the incoming invitation and, once the call is
 * accepted, connects a Room held by the LiveKitManagerV2 singleton, attaches local and remote
 * video to two renderers, and keeps the mic, camera and speaker buttons in step with the SDK. A
 * launch either builds a new accept room from intent extras or, when the manager already holds a
 * room, reattaches to it after a permission check. After connecting, handleRoomConnected sends
 * one-to-one voice calls into a 500 ms remote-audio monitoring loop that can rebuild the room,
 * while other calls go straight to the live layout. The room field, the isExiting flag and several
 * Job fields are shared across coroutines. isCurrentRoom is re-checked after suspension so that
 * work for a replaced or exited room is dropped, and exitCalling starts a teardown that runs at
 * most once.
 */
package cn.telrenix.im.livekit

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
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
import cn.telrenix.im.livekit.services.LiveKitModel
import cn.telrenix.im.livekit.databinding.ActLiveVideoReceivingBinding
import com.chat.base.base.WKBaseActivity
import com.chat.base.config.WKApiConfig
import com.chat.base.config.WKConstants
import com.chat.base.endpoint.EndpointManager
import com.chat.base.glide.GlideUtils
import com.chat.base.net.IRequestResultListener
import com.chat.base.net.entity.CommonResponse
import com.chat.base.utils.AndroidUtilities
import com.chat.base.utils.WKLogUtils
import com.chat.base.utils.WKPermissions
import com.chat.base.utils.WKToastUtils
import com.chat.base.utils.singleclick.SingleClickUtil
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.util.flow
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.transformLatest
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.renderer.SurfaceViewRenderer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds per-screen call state, while call-wide state such as acceptConfig, startTimeMillis and the
 * microphone repair session lives in LiveKitManagerV2. Because of that split, a new instance of
 * this activity can pick up a call that is already running.
 */
class LiveVideoReceivingActivity : WKBaseActivity<ActLiveVideoReceivingBinding>() {
    val float_tag_video_mine_accept = "pop_live_accept_mineRender"

    /**
     * Filled in initData, either from intent extras or copied from the manager on a restored
     * launch. An empty roomName makes startIncomingTimeout skip the ringing timeout.
     */
    var roomName: String = ""
    var channelName: String = ""
    var channelId: String = ""
    /**
     * The room this screen drives. replaceAudioRoom swaps it for a new instance, and
     * finishExitCalling releases and nulls it. isCurrentRoom compares against it by identity, so
     * coroutines holding an older room stop acting.
     */
    var room: Room? = null

    /**
     * A value of 2 is treated as a group channel by updateGroupParticipantStatus and
     * requiresRemoteAudioReadiness.
     */
    var channelType: Byte = 0
    /**
     * These two fields record which tracks are currently attached to renderers, so that the swap
     * click, rebind and releaseRender can detach exactly those tracks.
     */
    internal var mineVideoTrack: LocalVideoTrack? = null
    private var targetVideoTrack: VideoTrack? = null
    var localParticipant:LocalParticipant?=null
    /**
     * Besides 1 meaning video, callType 2 on a non-group channel turns on the remote-audio
     * readiness path, and on a group channel it shows the online count.
     */
    var callType = 0 // 1：视频通话，其他为语音通话
    /**
     * Every renderer attach, detach and visibility choice in this class branches on this value,
     * and the thumbnail click flips it.
     */
    internal var showModal = 0 //0：对方画面全屏，自己小窗 1：两者画面互换
    /**
     * Cancelled before each new collection, so only one collector reads room events at a time.
     */
    private var roomEventsJob: Job? = null
    /**
     * Makes the MARK_CONNECTED branch of the audio monitor run its connect work once. It runs
     * again only after a recovery that has re-subscribed audio.
     */
    private var peerMediaConnectedHandled = false
    /**
     * A one-shot guard for handleRoomConnected. replaceAudioRoom resets it to false so the
     * replacement room gets its own connect handling.
     */
    private var roomConnectedHandled = false
    /**
     * Updated from the audio router callback and at connect time from the router's current
     * selection.
     */
    internal var speakerphoneDesiredEnabled = false
    /**
     * Set first in exitCalling and also in onCreate for a rejected launch. isCurrentRoom and the
     * monitor loop read it, so guarded coroutines stop once it is set.
     */
    internal var isExiting = false

    //我的画面
    var mineRender: TextureViewRenderer?=null

    //是否已接听
    var hasAccept= false

    /**
     * Built during construction, before initData runs, so the flag records only whether the
     * manager already held a room when this instance was created, as it does on a restored launch.
     */
    internal val videoForegroundRecovery = CallVideoForegroundRecovery(
        LiveKitManagerV2.getInstance().room != null,
    )

    /**
     * Window flags are applied before the layout is inflated so that the call screen can appear
     * over the lock screen and wake the display. API 27 and later use the activity methods, and
     * older versions use the equivalent window flags.
     */
    override fun getViewBinding(): ActLiveVideoReceivingBinding {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        return ActLiveVideoReceivingBinding.inflate(layoutInflater)
    }
    /**
     * The router callback may arrive off the main thread, so the work is posted to the UI thread
     * and skipped once the activity is finishing or destroyed. It records whether the speakerphone
     * is the chosen device and redraws the speaker button.
     */
    internal val callAudioRouter = CallAudioRouter { selected ->
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                speakerphoneDesiredEnabled = selected is AudioDevice.Speakerphone
                renderSpeakerState(speakerphoneDesiredEnabled)
            }
        }
    }
    /**
     * Read from the manager on every access, so the microphone intent and operation counters
     * outlive this activity instance.
     */
    internal val audioRepairSession get() = LiveKitManagerV2.getInstance().callAudioRepairSession
    /**
     * Only toggleMicrophone writes this intent here. The restore, publish and disable paths read
     * it to decide which state the microphone should reach.
     */
    internal var microphoneDesiredEnabled: Boolean
        get() = audioRepairSession.microphoneDesiredEnabled
        private set(value) {
            audioRepairSession.microphoneDesiredEnabled = value
        }
    internal val microphonePublishRetrier get() = audioRepairSession.microphoneRetrier
    /**
     * Holds the pending ring timeout. It is cancelled on exit and replaced when
     * startIncomingTimeout runs again.
     */
    internal var incomingTimeoutJob: Job? = null
    /**
     * Computed before super.onCreate. initData and initListener both return at once when it is
     * set, so a rejected launch builds no room and installs no listeners.
     */
    private var rejectIncomingLaunch = false

    /**
     * A launch is rejected when the endpoint reports the room as terminal, or when endTime
     * (seconds) has passed. For example, endTime 1000 with a clock of 1 001 000 ms gives 1001 >
     * 1000, which rejects the launch. An endTime of 0 skips the expiry check. A rejected launch
     * discards the call and finishes. Otherwise the pending timeout and notification for the room
     * are cancelled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val incomingRoom = intent.getStringExtra("roomName") ?: ""
        val expiresAt = intent.getLongExtra("endTime", 0L)
        // Because && binds tighter than ||, the expiry test applies only when endTime is positive,
        // and a terminal-room answer rejects the launch on its own.
        rejectIncomingLaunch =
            EndpointManager.getInstance().invoke("is_terminal_incoming_call", incomingRoom) == true ||
                expiresAt > 0L && System.currentTimeMillis() / 1000L > expiresAt
        super.onCreate(savedInstanceState)
        if (rejectIncomingLaunch) {
            isExiting = true
            EndpointManager.getInstance().invoke("discard_expired_incoming_call", incomingRoom)
            finish()
            return
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        EndpointManager.getInstance().invoke("cancel_incoming_call_timeout", intent.getStringExtra("roomName") ?: "")
        EndpointManager.getInstance().invoke("cancel_rtc_notification", intent.getStringExtra("roomName") ?: "")
        EndpointManager.getInstance().invoke("chat_keyboard_dismiss", null)
    }
    /**
     * Only video calls tell the recovery helper that the app went to the background.
     */
    override fun onStop() {
        if (callType == 1) videoForegroundRecovery.onBackground()
        super.onStop()
    }
    /**
     * Posted to the root view's queue, so the restore runs after the current resume pass instead
     * of inside it.
     */
    override fun onPostResume() {
        super.onPostResume()
        wkVBinding.root.post { restoreVideoAfterForeground() }
    }
    /**
     * Does nothing for voice calls or without a room. recover receives the camera flag, a
     * predicate requiring the same room, a CONNECTED state and a RESUMED lifecycle, and a wrapper
     * around the local camera track. Its trailing block creates the thumbnail if needed and then
     * rebinds both renderers. Failures are logged only by exception class name.
     */
    internal fun restoreVideoAfterForeground() {
        val activeRoom = room ?: return
        if (callType != 1) return
        val local = activeRoom.localParticipant
        val camera = LiveKitManagerV2.getInstance().getVideoTrack(local) as? LocalVideoTrack
        try {
            videoForegroundRecovery.recover(
                local.isCameraEnabled,
                { isCurrentRoom(activeRoom) && activeRoom.state == Room.State.CONNECTED && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) },
                RestoreVideoAfterForeground(camera),
            ) {
                if (mineRender == null) initFloatWindow(false)
                rebindForegroundVideoRenderers(activeRoom)
            }
        } catch (error: Exception) {
            Log.w("SampleVideo", "foreground video restore failed: ${error.javaClass.simpleName}")
        }
    }
    /**
     * Detaches every track it knows of, both the stored fields and fresh lookups, from both views.
     * distinct prevents removing the same track twice. It then reattaches them by showModal. For
     * example, with mode 0, an unmuted remote camera and the local camera off, the full view shows
     * and the thumbnail is hidden. In mode 1 the two roles swap.
     */
    internal fun rebindForegroundVideoRenderers(activeRoom: Room) {
        if (!isCurrentRoom(activeRoom) || mineRender == null) return
        val local = activeRoom.localParticipant
        val localTrack = LiveKitManagerV2.getInstance().getVideoTrack(local) as? LocalVideoTrack
        // mineRender was checked for null above, and checkNotNull turns it into a non-null local
        // for the renderer calls.
        val thumbnail = checkNotNull(mineRender)
        // Only the first remote participant is used as the peer, matching a one-to-one layout.
        val peer = activeRoom.remoteParticipants.values.firstOrNull()
        val remoteTrack = peer?.let { LiveKitManagerV2.getInstance().getVideoTrack(it) }
        val target = wkVBinding.targetRender
        listOf(mineVideoTrack, targetVideoTrack, localTrack, remoteTrack)
            .filterNotNull()
            .distinct()
            .forEach { it.removeRenderer(target); it.removeRenderer(thumbnail) }
        mineVideoTrack = localTrack
        targetVideoTrack = remoteTrack
        targetParticipant = peer
        localTrack?.addRenderer(if (showModal == 0) thumbnail else target)
        remoteTrack?.addRenderer(if (showModal == 0) target else thumbnail)
        // A view counts as showing remote video only when a remote track exists and its camera
        // publication is not muted. Local video shows when the local camera is enabled. Which view
        // holds which video depends on showModal.
        target.visibility = if (if (showModal == 0) remoteTrack != null && peer?.getTrackPublication(Track.Source.CAMERA)?.muted != true else local.isCameraEnabled) View.VISIBLE else View.INVISIBLE
        thumbnail.visibility = if (if (showModal == 0) local.isCameraEnabled else remoteTrack != null && peer?.getTrackPublication(Track.Source.CAMERA)?.muted != true) View.VISIBLE else View.INVISIBLE
        Log.i("SampleVideo", "foreground video restored camera=${local.isCameraEnabled};remote=${remoteTrack != null}")
    }

    /**
     * The base padding is read once outside the listener, so repeated inset dispatches add to the
     * original value instead of stacking. For example, a base of 16 px with a 48 px navigation bar
     * gives 64 px on every dispatch, not 112 px on the second.
     */
    override fun applyWindowInsets() {
        val baseBottomPadding = wkVBinding.llyBtnsContainer.getPaddingBottom()
        ViewCompat.setOnApplyWindowInsetsListener(
            wkVBinding.root
        ) { v: View?, insets: WindowInsetsCompat ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            wkVBinding.llyBtnsContainer.setPadding(
                wkVBinding.llyBtnsContainer.getPaddingLeft(),
                wkVBinding.llyBtnsContainer.getPaddingTop(),
                wkVBinding.llyBtnsContainer.getPaddingRight(),
                baseBottomPadding + bars.bottom
            )
            insets
        }
        // Requests an insets pass so the listener runs once even if no inset change follows.
        ViewCompat.requestApplyInsets(wkVBinding.root)
    }

    /**
     * A missing manager room means a fresh incoming call: fields come from the intent and a new
     * accept room is created and bound to the audio router. Otherwise the screen reattaches to the
     * manager's live call. Both branches then set up the view and the ring timeout.
     */
    override fun initData() {
        if (rejectIncomingLaunch) return
        hasAccept= intent.getBooleanExtra("hasAccept", false)
        if (LiveKitManagerV2.getInstance().room == null) {
            isRestoredLaunch = false
            roomName = intent.getStringExtra("roomName") ?: ""
            channelName = intent.getStringExtra("channelName") ?: ""
            channelId = intent.getStringExtra("channelId") ?: ""
            channelType = intent.getByteExtra("channelType", 0)
            callType = intent.getIntExtra("callType", 0)
            if(hasAccept){
                // After a 200 ms delay, a pre-accepted launch taps the accept button so it runs
                // the same permission flow as a user tap.
                lifecycleScope.launch {
                    delay(200)
                    wkVBinding.ivBtnAccept.performClick()
                }

            }
            room = LiveKitManagerV2.getInstance().createAcceptVideoRoom(
                applicationContext,
                roomName,
                channelName,
                channelId,
                channelType,
                callType
            )
            callAudioRouter.bind(room)
        } else {//由已有的会话恢复创建的界面
            isRestoredLaunch = true
            roomName = LiveKitManagerV2.getInstance().roomName
            channelName = LiveKitManagerV2.getInstance().channelName
            channelId = LiveKitManagerV2.getInstance().channelId
            channelType = LiveKitManagerV2.getInstance().channelType
            callType = LiveKitManagerV2.getInstance().callType
            // This block runs only after every needed permission is granted. It rebinds the
            // existing room, restores video or turns the camera off for voice, and resumes event
            // collection.
            requestNeededPermissions {
                room = LiveKitManagerV2.getInstance().room
                callAudioRouter.bind(room)
                try {
                    ensureLocalParticipantReady()
                    LiveKitManagerV2.getInstance().amplify()
                    if (callType == 1) {
                        initLocalVideo(false)
                        room?.initVideoRenderer(wkVBinding.targetRender)
                        initTargetRender()
                        initFloatWindow(false)
                    } else {
                        lifecycleScope.launch {
                            setCameraOffAndSync()
                        }
                    }
                    // Event collection starts after the renderers are set up, against the room
                    // just taken from the manager.
                    collectEvents(false)
                    LiveKitManagerV2.getInstance().startKeepLiveService(applicationContext)
                } catch (e: Exception) {
                    e.printStackTrace()
                    exitCalling(true)
                    finish()
                }
                // A restored call has already been accepted, so the screen goes straight to the
                // accepted layout and then to audio monitoring or the live layout.
                onAccept()
                restoreAudioReadinessOrVideoCall()
            }
        }


        initShowView()
        // Also called on a restored launch. The method returns by itself when acceptConfig is set
        // or the call is pre-accepted.
        startIncomingTimeout()
    }
    /**
     * Only one recovery job runs at a time, as checked in startAudioTransportRecovery.
     */
    private var audioRecoveryJob: Job? = null
    /**
     * Set when the monitor asks for recovery, and cleared when remote audio is next reported
     * ready. It decides whether MARK_CONNECTED runs again.
     */
    private var audioRecoveryInProgress = false
    private var isRestoredLaunch = false

    /**
     * Lets connect2Room ignore repeat calls while a connect is still in flight.
     */
    private var initialConnectJob: Job? = null
    private var mediaReadinessJob: Job? = null
    private var microphoneReconnectCheckJob: Job? = null
    /**
     * True only inside replaceAudioRoom. It makes handleRoomConnected restore the captured output
     * device instead of choosing the preferred one.
     */
    private var preserveSelectedOutputOnConnect = false
    /**
     * Makes finishExitCalling run once, whichever of the cancel callback or the fallback timer
     * reaches it first.
     */
    private var exitCleanupStarted = false
    /**
     * Reset to 0 when a peer is seen, when exiting and when the room is replaced.
     */
    internal var participantDisconnectedAt = 0L

    /**
     * Not armed when there is no room name, the call is accepted or it was pre-accepted. After 60
     * s the same conditions are checked again, because acceptance or exit may have happened during
     * the wait. On timeout it stops ringing, clears the notification, sends a refuse whose result
     * is ignored, and exits without sending a cancel request.
     */
    private fun startIncomingTimeout() {
        if (roomName.isEmpty() || LiveKitManagerV2.getInstance().acceptConfig != null || hasAccept) return
        incomingTimeoutJob?.cancel()
        incomingTimeoutJob = lifecycleScope.launch {
            delay(INCOMING_TIMEOUT_MS)
            if (isExiting || hasAccept || LiveKitManagerV2.getInstance().acceptConfig != null) return@launch
            Log.i("DemoCall", "incoming call timed out")
            GGVideoApplication.getInstance().stopRinging()
            EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName)
            LiveKitModel.getInstance().videoCallRefuse(roomName, object : IRequestResultListener<CommonResponse?> {
                override fun onSuccess(result: CommonResponse?) = Unit
                override fun onFail(code: Int, msg: String?) = Unit
            })
            exitCalling(false)
        }
    }

    /**
     * 初始化视图
     */
    fun initShowView() {
        WKLogUtils.d("calldebug ---- initShowView  callType: $callType")
        if (callType == 1){
            wkVBinding.llyAcceptBottom.visibility=View.VISIBLE
            //已经接通过，则 只会是后台唤起的情况
            if(LiveKitManagerV2.getInstance().acceptConfig==null){
                wkVBinding.llyActions.visibility = View.GONE
                initUserInfo()
            }else{
                wkVBinding.llyActions.visibility = View.VISIBLE

            }
            //语音通话
        }else{
            wkVBinding.llyCamera.visibility=View.GONE
            initUserInfo()
            if(LiveKitManagerV2.getInstance().acceptConfig==null){
                wkVBinding.llyActions.visibility = View.GONE
                wkVBinding.tvTargetStatus.visibility = View.VISIBLE
                wkVBinding.tvTargetStatus.text = "邀请你语音通话…"
                wkVBinding.targetRender.visibility=View.GONE
                wkVBinding.ivBtnAccept.setImageResource(R.mipmap.audio_call_accept)
                wkVBinding.llyActions.visibility = View.GONE
                wkVBinding.llyAcceptBottom.visibility=View.VISIBLE
            }else{
                wkVBinding.llyActions.visibility = View.VISIBLE
                wkVBinding.llyAcceptBottom.visibility=View.GONE
                wkVBinding.llyHangUp.visibility=View.VISIBLE
                wkVBinding.llyCamera.visibility=View.GONE
            }

        }
    }

    /**
     * The avatar URL comes from channelId and channelType. The same URL is loaded twice: once as
     * the avatar and once blurred into the background.
     */
    fun initUserInfo() {
        wkVBinding.llyUserContainer.visibility = View.VISIBLE
        wkVBinding.blurLogo.visibility = View.VISIBLE
        wkVBinding.tvTargetName.text = channelName
        val url= WKConstants.getAvatarURL(channelId, channelType)
        GlideUtils.getInstance().showImgAsBitmap(this, url, wkVBinding.avatarView)
        GlideUtils.getInstance().showBlurImg(this, url, wkVBinding.blurLogo, 25, 4)
    }

    /**
     * Cancel sends a refuse and exits without a cancel request, while hang-up exits with one. Both
     * stop ringing. Accept asks for microphone and camera (microphone only for voice) through
     * checkPermissionsV2 with a VideoCallPermissionListener for this activity.
     */
    override fun initListener() {
        if (rejectIncomingLaunch) return
        SingleClickUtil.onSingleClick(wkVBinding.ivScope) { v: View? ->
            LiveKitManagerV2.getInstance().minimize(this@LiveVideoReceivingActivity)
        }
        SingleClickUtil.onSingleClick(wkVBinding.ivBtnCancel) { v: View? ->
            LiveKitModel.getInstance().videoCallRefuse(
                roomName,
                object : IRequestResultListener<CommonResponse> {
                    override fun onSuccess(result: CommonResponse) {
                    }

                    override fun onFail(code: Int, msg: String) {
                    }
                })
            exitCalling(false)
            GGVideoApplication.getInstance().stopRinging()
        }
        SingleClickUtil.onSingleClick(wkVBinding.ivHangUp) { v: View? ->
            exitCalling(true)
            GGVideoApplication.getInstance().stopRinging()
        }
        SingleClickUtil.onSingleClick(wkVBinding.ivBtnAccept) { v: View? ->
            var permissionDesc =
                getString(R.string.video_call_permission_desc)
            var permission = getString(R.string.call_video_permissions_desc)
            // The rationale text is a format string that receives the app name.
            permission = String.format(permission, getString(R.string.app_name))
            var permissions =
                listOf<String>(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)

            if(callType != 1){
                permissionDesc=getString(R.string.audio_call_permission_desc)
                permission = getString(R.string.call_mic_permissions_desc)
                permission = String.format(permission, getString(R.string.app_name))
                permissions=listOf<String>(Manifest.permission.RECORD_AUDIO)
            }
            WKPermissions.getInstance().checkPermissionsV2(
                VideoCallPermissionListener(this),
                this,
                permissionDesc,
                permission,
                *permissions.toTypedArray()
            )
        }
        // The camera flip, speaker and camera toggles are suspending, so each tap runs them in a
        // lifecycle coroutine.
        SingleClickUtil.onSingleClick(wkVBinding.ivCoverStatus) { v: View? ->
            lifecycleScope.launch {
                flipCameraFromRoom()
            }
        }
        SingleClickUtil.onSingleClick(wkVBinding.ivMicStatus) { v: View? ->
            toggleMicrophone()
        }
        SingleClickUtil.onSingleClick(wkVBinding.ivSpeakerStatus) { v: View? ->
            lifecycleScope.launch {
                toggleSpeakerphone()
            }
        }

        SingleClickUtil.onSingleClick(wkVBinding.ivCameraStatus) { v: View? ->
            lifecycleScope.launch {
                toggleCamera()
            }
        }
        // Each ACTION_DOWN toggles the control container between visible and invisible. Returning
        // the view's own onTouchEvent result leaves the decision to consume the event to that
        // view.
        wkVBinding.llyFullTouch.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (wkVBinding.llyBtnsContainer.visibility == View.VISIBLE) {
                        //隐藏按钮
                        wkVBinding.llyBtnsContainer.visibility = View.INVISIBLE
                    } else {
                        wkVBinding.llyBtnsContainer.visibility = View.VISIBLE
                    }
                }

                else -> {}
            }
            v.onTouchEvent(event)
        }
    }

    /**
     * Binds the thumbnail only once, because later calls return while mineRender is set. The first
     * flag is passed on to initFloatWindowRenderers. Tapping the thumbnail detaches both tracks
     * and reattaches them crossed: in mode 0 local goes to the thumbnail and remote to full
     * screen, and after a tap local goes full screen, remote goes to the thumbnail and showModal
     * becomes 1.
     */
    fun initFloatWindow(first:Boolean) {
        if(mineRender!=null){
            return
        }
        mineRender=wkVBinding.mineRender
        mineRender?.clipToOutline=true
        mineRender?.visibility=View.VISIBLE
        lifecycleScope.launch {
            initFloatWindowRenderers(first)
        }
        //小窗的点击事件
        mineRender?.setOnClickListener{
            if(showModal==0){
                mineVideoTrack?.removeRenderer(mineRender!!)
                targetVideoTrack?.removeRenderer(wkVBinding.targetRender)
                mineVideoTrack?.addRenderer(wkVBinding.targetRender)
                targetVideoTrack?.addRenderer(mineRender!!)
                showModal=1
            }else{
                mineVideoTrack?.removeRenderer(wkVBinding.targetRender)
                targetVideoTrack?.removeRenderer(mineRender!!)
                mineVideoTrack?.addRenderer(mineRender!!)
                targetVideoTrack?.addRenderer(wkVBinding.targetRender)
                showModal=0
            }
        }


    }

    /**
     * 初始化本地视频
     */
    fun initLocalVideo(needPub:Boolean=true) {
        localParticipant=room?.localParticipant
        val lp = localParticipant ?: return
        lifecycleScope.launch {
            initLocalVideoTrack(lp, needPub)
        }
    }

    /**
     * 被叫方接通后需要进行的操作
     */
    fun onAccept() {
        GGVideoApplication.getInstance().stopRinging()
        ensureLocalParticipantReady()
        val binding = wkVBinding
        binding.tvTargetStatus.visibility = View.GONE
        updateGroupParticipantStatus()
        binding.llyBtnsContainer.visibility = View.VISIBLE
        //视频呼叫画面显示区域
        if (callType == 1) {
            binding.llyUserContainer.visibility = View.GONE
            binding.llyBtnAccept.visibility = View.GONE
            binding.blurLogo.visibility = View.GONE
            // setOnClickListener replaces the view's click listener, so after acceptance this
            // button calls exitCalling with the default needResp of true instead of sending a
            // refuse.
            binding.ivBtnCancel.setOnClickListener { v: View? ->
                exitCalling()

            }
            binding.llyActions.visibility = View.VISIBLE
        }else {
            binding.targetRender.visibility=View.GONE
            binding.llyUserContainer.visibility=View.VISIBLE
            binding.blurLogo.visibility = View.VISIBLE
            binding.llyAcceptBottom.visibility = View.GONE
            binding.llyHangUp.visibility = View.VISIBLE
            binding.llyCamera.visibility = View.GONE
            binding.llyActions.visibility = View.VISIBLE
            val params = binding.llyActions.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(
                params.leftMargin,
                params.topMargin,
                params.rightMargin,
                AndroidUtilities.dp2px(
                    applicationContext, 88f ) )
            binding.llyActions.layoutParams = params


        }
        lifecycleScope.launch {
            if (!ensureLocalParticipantReady()) {
                return@launch
            }
            if (isRestoredLaunch) {
                syncActionStatus()
                syncActionStatusLater()
            } else {
                syncActionStatus()
                syncActionStatusLater()
            }
        }
    }

    /**
     * Shows the in-call controls and the call timer. The duration producer runs on
     * Dispatchers.Default, and each text update is moved to Main because views must be changed on
     * the main thread.
     */
    fun onLiving() {
        if (callType == 1){
            wkVBinding.blurLogo.visibility = View.GONE
            wkVBinding.llyUserContainer.visibility=View.GONE
            wkVBinding.ivCoverStatus.visibility=View.VISIBLE
        }else{
            if(LiveKitManagerV2.getInstance().acceptConfig==null){
                wkVBinding.llyActions.visibility = View.GONE
                wkVBinding.llyHangUp.visibility = View.GONE
            }else{
                wkVBinding.llyHangUp.visibility = View.VISIBLE
                wkVBinding.llyActions.visibility = View.VISIBLE
                val params = wkVBinding.llyActions.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(
                    params.leftMargin,
                    params.topMargin,
                    params.rightMargin,
                    AndroidUtilities.dp2px(
                        applicationContext, 88f ) )
                wkVBinding.llyActions.layoutParams = params
            }
        }
        wkVBinding.tvTargetStatus.visibility = View.GONE
        wkVBinding.llyBtnsContainer.visibility = View.VISIBLE
        wkVBinding.llyActions.visibility = View.VISIBLE
        wkVBinding.ivScope.visibility = View.VISIBLE
        wkVBinding.tvCallTime.visibility = View.VISIBLE
        syncActionStatus()
        lifecycleScope.launch(Dispatchers.Default) {
            LiveKitManagerV2.getInstance().startFlashDurationText { msg ->
                launch(Dispatchers.Main) {
                    wkVBinding.tvCallTime.text = msg
                }
            }
        }
    }

    /**
     * Cleared when the room is replaced and set again by the foreground rebind.
     */
    var targetParticipant: Participant?=null
    //监听事件
    fun collectEvents(first:Boolean) {
        roomEventsJob?.cancel()
        roomEventsJob = lifecycleScope.launch {
            val activeRoom = room ?: return@launch
            activeRoom.events.events.collect(CalleeRoomEventCollector<RoomEvent>(this@LiveVideoReceivingActivity, activeRoom))
        }
    }
    /**
     * Runs at most once per room, and only while that room is current and CONNECTED. It binds the
     * audio router, restores the saved output during recovery or picks the preferred one
     * otherwise, then reapplies the microphone intent. Video calls set up both renderers, and
     * voice calls turn the camera off.
     */
    internal fun handleRoomConnected(expectedRoom: Room? = room) {
        val currentRoom = expectedRoom ?: return
        if (roomConnectedHandled || !isCurrentRoom(currentRoom) || currentRoom.state != Room.State.CONNECTED) return
        roomConnectedHandled = true
        callAudioRouter.bind(room)
        if (preserveSelectedOutputOnConnect) callAudioRouter.restoreSelection()
        else callAudioRouter.selectPreferredOutput()
        lifecycleScope.launch { restoreMicrophoneIntent(currentRoom) }
        if (callType == 1) {
            initLocalVideo(false)
            room?.initVideoRenderer(wkVBinding.targetRender)
            initTargetRender()
            initFloatWindow(true)
        } else {
            localParticipant = room?.localParticipant
            lifecycleScope.launch {
                if (!isCurrentRoom(currentRoom)) return@launch
                currentRoom.localParticipant.setCameraEnabled(false)
                syncActionStatusLater(200)
            }
        }
        // Decides between the remote-audio monitoring loop and the live layout for the newly
        // connected room.
        restoreAudioReadinessOrVideoCall()
        GGVideoApplication.getInstance().stopRinging()
        LiveKitManagerV2.getInstance().startKeepLiveService(applicationContext)
        // Sticky: once a peer has been seen, this flag stays true.
        hasRemoteParticipantJoined = hasRemoteParticipantJoined || currentRoom.remoteParticipants.isNotEmpty()
        // Only calls that skip remote-audio readiness start the timer here, once a peer has
        // joined. One-to-one voice calls start it in the monitor's MARK_CONNECTED branch instead.
        // A non-zero start time is never overwritten.
        if (!requiresRemoteAudioReadiness() && hasRemoteParticipantJoined &&
            LiveKitManagerV2.getInstance().startTimeMillis == 0L
        ) {
            LiveKitManagerV2.getInstance().startTimeMillis = System.currentTimeMillis()
        }
        speakerphoneDesiredEnabled = isSpeakerphoneSelected()
    }
    //群语音时更新在线人数
    internal fun updateGroupParticipantStatus() {
        if (channelType != 2.toByte() || callType != 2) {
            return
        }
        val onlineCount = (room?.remoteParticipants?.size ?: 0) + 1
        wkVBinding.tvTargetStatus.visibility = View.VISIBLE
        wkVBinding.tvTargetStatus.text = "群语音 · ${onlineCount}人在线"
    }

    //被叫，对方的视频画面显示
   private fun initTargetRender() {
        if (room == null) {
            return
        }
        if (targetVideoTrack != null) {
            return
        }
        val remoteList = room!!.remoteParticipants.values
        if (remoteList.isEmpty()) {
            return
        }
        //取第一个远端参与者
        val p = remoteList.elementAt(0)
              lifecycleScope.launch {
                   // The participant is wrapped in a Ref holder before it is passed to the mapping
                   // flow.
                   val target = Ref.ObjectRef<RemoteParticipant>().apply { element = p }
                   collectTargetVideo(
                       LiveVideoReceivingActivityInitTargetRenderMap(p::videoTrackPublications.flow, target)
                           .transformLatest { emitCameraTrackPublication(it) }
                           .flatMapLatestOrNull { it::track.flow }
                   )
        }
        val t = LiveKitManagerV2.getInstance().getVideoTrack(p)
        if (t != null) {
            setupTargetVideoIfNeeded(t, wkVBinding.targetRender)
        }
    }
    /**
     * Ignores a null track and the track already bound. Otherwise it detaches the previous target
     * track from this renderer before attaching the new one, so one renderer never gets two
     * streams.
     */
    internal fun setupTargetVideoIfNeeded(videoTrack: VideoTrack?, renderer: SurfaceViewRenderer) {
        if (videoTrack == null) {
            return
        }
        if (targetVideoTrack == videoTrack) {
            return
        }
        targetVideoTrack?.removeRenderer(renderer)
        targetVideoTrack = videoTrack
        videoTrack.addRenderer(renderer)
    }

    /**
     * 接听之后连接到房间
     */
    fun connect2Room(){
        if (isExiting || isDestroyed) return
        if (initialConnectJob?.isActive == true) return
        initialConnectJob = lifecycleScope.launch {
            val config = LiveKitManagerV2.getInstance().acceptConfig ?: return@launch
            val currentRoom = room ?: return@launch
            try {
                Log.i("DemoCall", "callee connect host=${Uri.parse(WKApiConfig.getRtcUrl()).host}")
                connectCallRoom(
                    currentRoom,
                    WKApiConfig.getRtcUrl(),
                    config.token,
                    LiveKitManagerV2.getInstance().stabilityPolicy.connectTimeoutMs,
                )
                // If the activity exited or the room was replaced while the connect was suspended,
                // the result is dropped.
                if (!isCurrentRoom(currentRoom)) return@launch
                Log.i("DemoCall", "callee connected")
                handleRoomConnected(currentRoom)
            } catch (_: TimeoutCancellationException) {
                if (!isCurrentRoom(currentRoom)) return@launch
                Log.e("DemoCall", "callee connect timed out")
                RtcDiagnostics.report(
                    applicationContext,
                    LiveKitManagerV2.getInstance().roomName,
                    "initial_transport_timeout",
                    "reconnecting",
                    "primary_transport_unavailable",
                )
                // A one-to-one voice call tries to rebuild the room, without the peer-repair
                // delay, instead of ending. Other calls show a toast and hang up.
                if (requiresRemoteAudioReadiness()) startAudioTransportRecovery(currentRoom, repairPeer = false)
                else {
                    WKToastUtils.getInstance().showToast("通话连接超时，请稍后再试")
                    exitCalling()
                }
            } catch (error: kotlinx.coroutines.CancellationException) {
                Log.i("DemoCall", "callee connect cancelled with activity")
                throw error
            } catch (error: Exception) {
                if (!isCurrentRoom(currentRoom)) return@launch
                Log.e("DemoCall", "callee connect failed: ${error.javaClass.simpleName}")
                WKToastUtils.getInstance().showToast("语音连接失败，请检查网络后重试")
                exitCalling()
            }
        }
    }

    /**
     * Becomes true once a remote participant has been seen. exitCalling reports it as the
     * connected flag and uses it to work out the call duration.
     */
    internal var hasRemoteParticipantJoined=false

    /**
     * The isExiting check makes teardown start once. A cancel request is sent only when needResp
     * is set and acceptConfig holds a room name, so an unanswered call never sends one. Either
     * callback, or a 1.5 s fallback, finishes the cleanup.
     */
    fun exitCalling(needResp:Boolean=true){
        if(isExiting) {
            return
        }else{
            isExiting=true
        }
        initialConnectJob?.cancel()
        audioRepairSession.stop()
        roomEventsJob?.cancel()
        audioRecoveryJob?.cancel()
        participantDisconnectedAt = 0L
        mediaReadinessJob?.cancel()
        LiveKitManagerV2.getInstance().callMediaReadinessPolicy.stop()
        incomingTimeoutJob?.cancel()
        releaseRender()
        val cid=LiveKitManagerV2.getInstance().acceptConfig?.roomName

        if (needResp) {
            if(!cid.isNullOrEmpty()){
                val connected = hasRemoteParticipantJoined
                val startTime = LiveKitManagerV2.getInstance().startTimeMillis
                // The duration is computed from the connected flag, the manager's start time and
                // the current time.
                val durationMs = CallConnectionEvidence.durationMs(connected, startTime, System.currentTimeMillis())
                LiveKitModel.getInstance().videoCallCancel(
                    cid,
                    "",
                    connected,
                    durationMs,
                    object : IRequestResultListener<CommonResponse> {
                        override fun onSuccess(result: CommonResponse) {
                            runOnUiThread { finishExitCalling() }
                        }

                        override fun onFail(code: Int, msg: String) {
                            WKLogUtils.e("LiveVideoReceivingActivity cancel failed: $code $msg")
                            runOnUiThread { finishExitCalling() }
                        }
                    },
                )
                // Finish after the timeout even if the cancel request has not completed
                wkVBinding.root.postDelayed({ finishExitCalling() }, CANCEL_REQUEST_TIMEOUT_MS)
                return
            }

        }

        finishExitCalling()

    }

    /**
     * Clears acceptConfig before the manager's own exit. Cancelling lifecycleScope stops every
     * coroutine launched here, and anything launched later is cancelled at once. Local participant
     * disposal is wrapped in a try block so a failure there does not skip the room release and
     * finish.
     */
    private fun finishExitCalling() {
        if (exitCleanupStarted) return
        exitCleanupStarted = true
        LiveKitManagerV2.getInstance().acceptConfig = null
        LiveKitManagerV2.getInstance().exitCalling(applicationContext)
        lifecycleScope.cancel()
        if (room != null) {
            try {
                room?.localParticipant?.dispose()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            room?.release()
        }
        room = null
        finish()
    }

    /**
     * Detaches tracks following the current showModal mapping, then clears all three fields. A
     * second call therefore does nothing, and initFloatWindow can bind the thumbnail again later.
     */
    fun releaseRender() {
        val binding = wkVBinding
        if (showModal==0) {
            if (mineRender != null) {
                mineVideoTrack?.removeRenderer(mineRender!!)
            }
            targetVideoTrack?.removeRenderer(binding.targetRender)
        } else {
            if (mineRender != null) {
                targetVideoTrack?.removeRenderer(mineRender!!)
            }
            mineVideoTrack?.removeRenderer(binding.targetRender)
        }
        mineRender=null
        mineVideoTrack = null
        targetVideoTrack = null
    }
    /**
     * The swipe-to-finish gesture minimizes the call instead of closing the screen.
     */
    override fun scrollToFinishActivity(){
        LiveKitManagerV2.getInstance().minimize(this);
    }

    /**
     * Leaving via Home minimizes only an accepted call that is not already exiting.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (!isFinishing && !isExiting && LiveKitManagerV2.getInstance().acceptConfig != null) {
            LiveKitManagerV2.getInstance().minimize(this)
        }
    }

    /**
     * The jobs and router are released on every destroy. A destroy that is not a configuration
     * change, not a minimize and not already exiting ends the call with a cancel request.
     */
    override fun onDestroy() {
        roomEventsJob?.cancel()
        audioRecoveryJob?.cancel()
        mediaReadinessJob?.cancel()
        callAudioRouter.release()
        super.onDestroy()
        if (!isChangingConfigurations&& !LiveKitManagerV2.getInstance().isMinimized&&!isExiting) {
            exitCalling()
        }
        releaseRender()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        WKLogUtils.d("calldebug : onDestroy  isReduce2 " + LiveKitManagerV2.getInstance().isMinimized)
    }
    /**
     * The incoming ring timeout is 60 s, and the wait for a cancel response before finishing
     * anyway is 1.5 s.
     */
    @Suppress("unused")
    private companion object {
        const val PARTICIPANT_DISCONNECT_GRACE_MS = 60_000L
        const val INCOMING_TIMEOUT_MS = 60_000L
        const val CANCEL_REQUEST_TIMEOUT_MS = 1_500L
    }
    /**
     * Lazily caches the room's local participant. Returns false only when there is no room or no
     * participant.
     */
    internal fun ensureLocalParticipantReady(): Boolean {
        val currentRoom = room ?: return false
        if (localParticipant == null) {
            localParticipant = currentRoom.localParticipant
        }
        return localParticipant != null
    }

    /**
     * True only for callType 2 on a non-group channel. For example, callType 2 with channelType 1
     * gives true, channelType 2 gives false, and callType 1 gives false.
     */
    internal fun requiresRemoteAudioReadiness(): Boolean =
        callType == 2 && channelType != 2.toByte()

    private fun restoreAudioReadinessOrVideoCall() {
        if (requiresRemoteAudioReadiness()) monitorRemoteAudio() else onLiving()
    }

    /**
     * Starts at most one loop for a one-to-one voice call. The monitor and watchdog helpers are
     * created fresh on each start, so their state resets after a room replacement. The loop runs
     * every 500 ms while the manager still holds this exact room. A transport timeout or a packet
     * stall starts recovery and ends the loop. Otherwise it maps the monitor's action to UI and
     * recovery work.
     */
    internal fun monitorRemoteAudio() {
        if (!requiresRemoteAudioReadiness() || mediaReadinessJob?.isActive == true || isExiting) return
        val currentRoom = room ?: return
        val liveKitManager = LiveKitManagerV2.getInstance()
        val monitor = CallRemoteAudioMonitor(liveKitManager.callMediaReadinessPolicy)
        val diagnosticSampling = CallDiagnosticSamplingPolicy()
        val transportWatchdog = CallTransportWatchdog(liveKitManager.stabilityPolicy.reconnectTimeoutMs)
        val mediaDiagnostics = CallMediaDiagnostics()
        val packetWatchdog = CallAudioPacketWatchdog()
        mediaReadinessJob = lifecycleScope.launch {
            while (isActive && !isExiting && liveKitManager.room === currentRoom) {
                // The transport watchdog applies only when the stability policy is on and no
                // recovery is using the budget. Its timeout ends this loop, because the recovery
                // builds a new room and a new loop.
                if (
                    liveKitManager.stabilityPolicy.enabled &&
                    transportWatchdog.timedOut(currentRoom.state == Room.State.CONNECTED, SystemClock.elapsedRealtime()) &&
                    !liveKitManager.recoveryBudget.isActive()
                ) {
                    RtcDiagnostics.report(
                        applicationContext,
                        liveKitManager.roomName,
                        "transport_reconnect_timeout",
                        "reconnecting",
                    )
                    startAudioTransportRecovery(currentRoom, repairPeer = false)
                    return@launch
                }
                // A peer is recognized only while the room is CONNECTED, so during a reconnect the
                // state reports no peer.
                val peer = currentRoom.remoteParticipants.values.firstOrNull().takeIf { currentRoom.state == Room.State.CONNECTED }
                val audio = peer?.let(liveKitManager::getAudioPublication)
                val state = RemoteAudioState(
                    peerPresent = peer != null,
                    subscribed = audio?.subscribed == true && audio.track is AudioTrack,
                    muted = audio?.muted,
                    canResubscribe = audio?.subscriptionAllowed == true,
                )
                // This string is both the diagnostic payload and the key the sampling policy uses
                // to decide whether to report.
                val diagnosticState = "room=${currentRoom.state};peer=${state.peerPresent};subscribed=${state.subscribed};muted=${state.muted};" +
                    "allowed=${state.canResubscribe};mic=${currentRoom.localParticipant.isMicrophoneEnabled};" +
                    "speaker=${isSpeakerphoneSelected()}"
                if (diagnosticSampling.shouldReport(SystemClock.elapsedRealtime(), diagnosticState)) {
                    RtcDiagnostics.report(
                        applicationContext,
                        roomName,
                        "audio_health",
                        currentRoom.state.toString(),
                        "",
                        diagnosticState,
                    )
                    RtcDiagnostics.reportRtpStats(
                        applicationContext,
                        roomName,
                        currentRoom,
                        { !isExiting && liveKitManager.room === currentRoom },
                    )
                }
                if (mediaDiagnostics.shouldSample(SystemClock.elapsedRealtime())) {
                    // A failed sample becomes null and is still passed to the packet watchdog,
                    // while cancellation is rethrown so the loop can stop.
                    val packetSample = try {
                        mediaDiagnostics.sample(
                            applicationContext,
                            liveKitManager.roomName,
                            currentRoom,
                            SystemClock.elapsedRealtime(),
                            { isCurrentRoom(currentRoom) },
                        )
                    } catch (error: kotlinx.coroutines.CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        null
                    }
                    // Sampling suspends, so the room may have been replaced or exited in the
                    // meantime.
                    if (!isCurrentRoom(currentRoom)) return@launch
                    if (packetWatchdog.observe(packetSample, SystemClock.elapsedRealtime())) {
                        RtcDiagnostics.report(
                            applicationContext,
                            liveKitManager.roomName,
                            "remote_audio_packets_stalled",
                            currentRoom.state.toString(),
                            "rx_packets_no_progress",
                            "packets=${packetSample?.packets};window_ms=20000",
                        )
                        startAudioTransportRecovery(currentRoom, repairPeer = false)
                        return@launch
                    }
                }
                // Any visible peer marks the call as joined and accepted by the peer, and stops
                // ringing.
                if (peer != null) {
                    hasRemoteParticipantJoined = true
                    liveKitManager.peerAccepted = true
                    participantDisconnectedAt = 0L
                    GGVideoApplication.getInstance().stopRinging()
                }
                try {
                    // The monitor gets the time, the audio state, a still-valid predicate and a
                    // callback that changes this peer's audio subscription, and returns the next
                    // action.
                    when (monitor.observe(
                        SystemClock.elapsedRealtime(),
                        state,
                        { isActive && !isExiting && liveKitManager.room === currentRoom },
                        { subscribed: Boolean -> audio?.setSubscribed(subscribed) },
                    )) {
                        CallMediaReadinessAction.MARK_CONNECTED -> {
                            // Runs once, or again after a recovery once audio is subscribed. It
                            // starts the call timer only if it is not already running, and
                            // switches to the live layout.
                            if (!peerMediaConnectedHandled || (state.subscribed && audioRecoveryInProgress)) {
                                peerMediaConnectedHandled = true
                                audioRecoveryInProgress = false
                                if (liveKitManager.startTimeMillis == 0L) {
                                    liveKitManager.startTimeMillis = System.currentTimeMillis()
                                }
                                onLiving()
                                liveKitManager.startKeepLiveService(applicationContext)
                                Log.i("SampleCall", "callee remote_audio_ready")
                                RtcDiagnostics.report(applicationContext, roomName, "remote_audio_ready", currentRoom.state.toString(), "", diagnosticState)
                            }
                        }
                        // Shows a recovering status and starts a recovery that includes the
                        // peer-repair delay.
                        CallMediaReadinessAction.REQUEST_RECOVERY -> {
                            audioRecoveryInProgress = true
                            wkVBinding.tvTargetStatus.visibility = View.VISIBLE
                            wkVBinding.tvTargetStatus.text = "语音链路不稳定，正在恢复…"
                            Log.w("SampleCall", "callee remote_audio_resubscribe_requested")
                            RtcDiagnostics.report(
                                applicationContext,
                                roomName,
                                "remote_audio_resubscribe_requested",
                                currentRoom.state.toString(),
                                "",
                                diagnosticState,
                            )
                            startAudioTransportRecovery(currentRoom)
                        }
                        // Before audio is first ready, the timer stays hidden, and a waiting
                        // message appears once the peer has joined.
                        CallMediaReadinessAction.NONE -> {
                            if (!peerMediaConnectedHandled && !audioRecoveryInProgress) {
                                wkVBinding.tvCallTime.visibility = View.GONE
                                if (peer != null) {
                                    wkVBinding.tvTargetStatus.visibility = View.VISIBLE
                                    wkVBinding.tvTargetStatus.text =
                                        "对方已加入，正在建立语音…"
                                }
                            }
                        }
                        else -> Unit
                    }
                } catch (error: kotlinx.coroutines.CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Log.w("SampleCall", "callee remote_audio_resubscribe_failed: ${error.javaClass.simpleName}")
                    RtcDiagnostics.report(
                        applicationContext,
                        roomName,
                        "remote_audio_resubscribe_failed",
                        currentRoom.state.toString(),
                        error.javaClass.simpleName,
                    )
                    startAudioTransportRecovery(currentRoom)
                }
                delay(500)
            }
        }
    }
    /**
     * Shows the SDK's actual microphone and camera state, not the desired intent, and the router's
     * current speaker selection.
     */
    internal fun syncActionStatus() {
        if (!ensureLocalParticipantReady()) {
            return
        }
        renderMicState(localParticipant?.isMicrophoneEnabled == true)
        renderCameraState(localParticipant?.isCameraEnabled == true)
        renderSpeakerState(isSpeakerphoneSelected())
    }

    /**
     * The redraw is delayed so it can catch SDK state that is still settling. The default delay is
     * 120 ms.
     */
    internal fun syncActionStatusLater(delayMs: Long = 120) {
        lifecycleScope.launch { syncActionStatusDelayed(delayMs) }
    }

    /**
     * For microphone and camera the selected state means off, while for the speaker it means on.
     */
    private fun renderMicState(enabled: Boolean) {
        val binding = wkVBinding
        binding.ivMicStatus.isSelected = !enabled
        binding.tvMicStatus.text = if (enabled) "麦克风已开" else "麦克风已关"
    }

    private fun renderSpeakerState(enabled: Boolean) {
        val binding = wkVBinding
        binding.ivSpeakerStatus.isSelected = enabled
        binding.tvSpeakerStatus.text = if (enabled) "扬声器已开" else "扬声器已关"
    }

    /**
     * In mode 0 local video is the thumbnail, so only the thumbnail is shown or hidden. In mode 1
     * local video fills the main view: enabling shows both views, and disabling hides only the
     * main view.
     */
    private fun renderCameraState(enabled: Boolean) {
        val binding = wkVBinding
        binding.ivCameraStatus.isSelected = !enabled
        binding.tvCameraStatus.text = if (enabled) "摄像头已开" else "摄像头已关"
        if (enabled) {
            if (showModal==0){
                mineRender?.setVisibility(View.VISIBLE)
            }else{
                binding.targetRender.setVisibility(View.VISIBLE)
                mineRender?.setVisibility(View.VISIBLE)
            }
        }else {
            if (showModal==0) {
                mineRender?.setVisibility(View.INVISIBLE)
            }else{
                binding.targetRender.setVisibility(View.INVISIBLE)
            }
        }
    }

    internal fun isSpeakerphoneSelected(): Boolean = callAudioRouter.isSpeakerphoneSelected()

    /**
     * Reapplies the microphone intent and the saved audio output to the same room, then checks
     * again after 5 s. If the microphone should be on and the count of microphone publications
     * carrying an audio track is not exactly 1 (for example 0 or 2), the failure is reported.
     * One-to-one voice then rebuilds the room, and other calls show a toast.
     */
    internal suspend fun restoreAudioAfterReconnect() {
        val expectedRoom = room ?: return
        localParticipant = expectedRoom.localParticipant
        restoreSdkMicrophoneIntent(expectedRoom)
        if (!isCurrentRoom(expectedRoom)) return
        callAudioRouter.bind(expectedRoom)
        callAudioRouter.restoreSelection()
        syncActionStatusLater(200)
        // Cancelling first keeps only one 5 s check pending across quick reconnects.
        microphoneReconnectCheckJob?.cancel()
        microphoneReconnectCheckJob = lifecycleScope.launch {
            delay(5_000)
            if (isCurrentRoom(expectedRoom) && expectedRoom.state == Room.State.CONNECTED && microphoneDesiredEnabled) {
                val published = expectedRoom.localParticipant.trackPublications.values.count {
                    it.source == Track.Source.MICROPHONE && it.track is AudioTrack
                }
                if (published != 1) {
                    RtcDiagnostics.report(
                        applicationContext,
                        LiveKitManagerV2.getInstance().roomName,
                        "microphone_sdk_restore_failed",
                        "connected",
                        "publications=$published",
                    )
                    if (requiresRemoteAudioReadiness()) {
                        startAudioTransportRecovery(expectedRoom, repairPeer = false)
                    } else {
                        WKToastUtils.getInstance().showToast("麦克风未能恢复，请挂断后重拨")
                    }
                }
            }
        }
    }
    /**
     * Reconciles only microphone publications that carry an audio track, muting them when the
     * microphone should be off. A SUPERSEDED result is not reported, and every other result is
     * reported by its lowercase name.
     */
    internal fun restoreSdkMicrophoneIntent(expectedRoom: Room) {
        val localParticipant = expectedRoom.localParticipant
        val publications = localParticipant.trackPublications.values.filterIsInstance<LocalTrackPublication>()
        val result = reconcileReconnectedMicrophone(
            publications.filter { it.source == Track.Source.MICROPHONE && it.track is AudioTrack },
            microphoneDesiredEnabled,
            { isCurrentRoom(expectedRoom) },
            { publication, enabled -> publication.muted = !enabled },
        )
        if (result == ReconnectedMicrophoneResult.SUPERSEDED) return
        RtcDiagnostics.report(
            applicationContext,
            LiveKitManagerV2.getInstance().roomName,
            "microphone_reconnect_reconcile",
            "connected",
            result.name.lowercase(),
        )
    }
    /**
     * The common guard: the activity is neither exiting nor destroyed, the field holds this exact
     * room, and the manager still treats it as the active call.
     */
    internal fun isCurrentRoom(expectedRoom: Room): Boolean =
        !isExiting && !isDestroyed && room === expectedRoom && LiveKitManagerV2.getInstance().isActiveCallRoom(expectedRoom)

    private fun toggleMicrophone() {
        val expectedRoom = room ?: return
        if (!isCurrentRoom(expectedRoom)) return
        // The next intent depends on whether the last operation failed. Raising the operation id
        // makes any in-flight publish or disable started earlier fail its guard and stop.
        microphoneDesiredEnabled = nextMicrophoneToggleIntent(microphoneDesiredEnabled, audioRepairSession.microphoneOperationFailed)
        audioRepairSession.microphoneOperationId++
        lifecycleScope.launch { restoreMicrophoneIntent(expectedRoom) }
    }

    /**
     * Publishes when the microphone should be on. Otherwise it disables through the retrier, which
     * keeps going only while the room is current, the intent is still off and no newer operation
     * has started. The failure flag is recorded only when this operation is still the latest.
     */
    private suspend fun restoreMicrophoneIntent(expectedRoom: Room) {
        if (microphoneDesiredEnabled) return publishMicrophone(expectedRoom)
        val operationId = audioRepairSession.microphoneOperationId
        val success = microphonePublishRetrier.disable(
            PeerMicrophoneDisable(expectedRoom.localParticipant),
            publishMicrophoneVerify(expectedRoom.localParticipant),
            {
                isCurrentRoom(expectedRoom) &&
                    !microphoneDesiredEnabled &&
                    audioRepairSession.microphoneOperationId == operationId
            },
        )
        if (isCurrentRoom(expectedRoom) && audioRepairSession.microphoneOperationId == operationId) {
            audioRepairSession.microphoneOperationFailed = !success
            syncActionStatusLater(200)
        }
    }

    /**
     * Runs only for one-to-one voice, on the current room, with no recovery active. A peer-repair
     * request additionally needs the stability policy. The shared budget must grant a slot, and
     * finally returns that slot even on failure or cancellation. The peer-repair form reports
     * first and waits 500 ms before rebuilding.
     */
    private fun startAudioTransportRecovery(expectedRoom: Room, repairPeer: Boolean = true) {
        if (!requiresRemoteAudioReadiness() || !isCurrentRoom(expectedRoom) || audioRecoveryJob?.isActive == true) return
        val liveKitManager = LiveKitManagerV2.getInstance()
        if (!liveKitManager.stabilityPolicy.enabled && repairPeer) return
        val budget = liveKitManager.recoveryBudget
        if (!budget.begin()) return
        audioRecoveryJob = lifecycleScope.launch {
            try {
                if (repairPeer) {
                    RtcDiagnostics.report(
                        applicationContext, roomName, "remote_audio_subscribe_recreate", expectedRoom.state.toString(),
                    )
                    delay(500)
                }
                if (!isCurrentRoom(expectedRoom)) return@launch
                replaceAudioRoom(expectedRoom, liveKitManager.stabilityPolicy.connectTimeoutMs)
            } finally {
                budget.finish()
            }
        }
    }

    /**
     * Needs a non-blank token. It saves the current audio output and sets the preserve flag so the
     * coming connect restores that output. The lambda passed to the manager cancels this room's
     * monitor and event jobs and resets the connect guard, so the replacement gets fresh ones. It
     * returns true only when the new room connects and is still current.
     */
    internal suspend fun replaceAudioRoom(expectedRoom: Room, timeoutMs: Long): Boolean {
        val liveKitManager = LiveKitManagerV2.getInstance()
        if (!isCurrentRoom(expectedRoom)) return false
        val token = liveKitManager.activeCallToken()?.takeIf { it.isNotBlank() } ?: return false
        callAudioRouter.captureSelection()
        preserveSelectedOutputOnConnect = true
        try {
            val replacement = liveKitManager.replaceRoomForMediaRecovery(applicationContext, expectedRoom) {
                mediaReadinessJob?.cancel()
                mediaReadinessJob = null
                roomEventsJob?.cancel()
                roomEventsJob = null
                roomConnectedHandled = false
                participantDisconnectedAt = 0L
            } ?: return false
            room = replacement
            localParticipant = replacement.localParticipant
            targetParticipant = null
            // Events are collected from the replacement before connecting, so its connect-time
            // events are not missed.
            collectEvents(false)
            RtcDiagnostics.report(
                applicationContext,
                liveKitManager.roomName,
                "media_transport_recovery",
                "reconnecting",
                "bounded_full_room_rejoin",
            )
            try {
                connectCallRoom(
                    replacement,
                    WKApiConfig.getRtcUrl(),
                    token,
                    timeoutMs,
                )
            } catch (_: TimeoutCancellationException) {
                reportAudioReplacementFailure("replacement_connect_timeout")
                return false
            }
            if (!isCurrentRoom(replacement)) return false
            handleRoomConnected(replacement)
            return true
        } catch (error: kotlinx.coroutines.CancellationException) {
            throw error
        } catch (error: Exception) {
            reportAudioReplacementFailure(error.javaClass.simpleName)
            return false
        } finally {
            // Cleared in every outcome, so later ordinary connects go back to choosing the
            // preferred output.
            preserveSelectedOutputOnConnect = false
        }
    }

    /**
     * Only runs while the screen is alive. It leaves a status telling the user to hang up and
     * redial, and reports the failure reason.
     */
    private fun reportAudioReplacementFailure(reason: String) {
        if (isExiting || isDestroyed) return
        wkVBinding.tvTargetStatus.visibility = View.VISIBLE
        wkVBinding.tvTargetStatus.text = "语音恢复失败，请挂断后重拨"
        RtcDiagnostics.report(
            applicationContext,
            LiveKitManagerV2.getInstance().roomName,
            "media_transport_recovery_failed",
            "disconnected",
            reason,
        )
    }

    /**
     * The expected peer is the only remote participant, and singleOrNull gives null when there are
     * none or several. The repair session decides from the topic, payload, sender, peer identity,
     * readiness flag and participant count whether to answer. The operation id is captured before
     * launching, so a later toggle supersedes this publish.
     */
    internal fun handlePeerMicrophoneRepairRequest(expectedRoom: Room, event: RoomEvent.DataReceived) {
        if (!isCurrentRoom(expectedRoom)) return
        val peer = expectedRoom.remoteParticipants.values.singleOrNull()
        if (!audioRepairSession.tryRespond(
            expectedRoom,
            event.topic,
            event.data,
            event.participant?.identity?.toString(),
            peer?.identity?.toString(),
            requiresRemoteAudioReadiness(),
            expectedRoom.remoteParticipants.size,
        )) return
        val operationId = audioRepairSession.microphoneOperationId
        lifecycleScope.launch {
            if (!isCurrentRoom(expectedRoom)) return@launch
            val participant = expectedRoom.localParticipant
            localParticipant = participant
            microphonePublishRetrier.publish(
                PeerMicrophoneEnable(participant),
                publishMicrophoneVerify(participant),
                MicrophoneOperationGuard(this@LiveVideoReceivingActivity, expectedRoom, operationId),
            )
            syncActionStatusLater(200)
        }
    }

    /**
     * Marks the operation as failed or successful for the next toggle decision, and warns the user
     * when publishing still fails after the retrier. A superseded result is only logged. The
     * buttons are redrawn in every case.
     */
    private suspend fun publishMicrophone(expectedRoom: Room? = room) {
        val currentRoom = expectedRoom ?: return
        if (!isCurrentRoom(currentRoom)) return
        val localParticipant = currentRoom.localParticipant
        this.localParticipant = localParticipant
        val operationId = audioRepairSession.microphoneOperationId
        when (microphonePublishRetrier.publish(
            PeerMicrophoneEnable(localParticipant),
            publishMicrophoneVerify(localParticipant),
            MicrophoneOperationGuard(this, currentRoom, operationId),
        )) {
            MicrophonePublishResult.PUBLISHED -> {
                audioRepairSession.microphoneOperationFailed = false
                Log.i("SampleCall", "callee microphone published")
            }
            MicrophonePublishResult.FAILED -> {
                audioRepairSession.microphoneOperationFailed = true
                Log.e("SampleCall", "callee microphone publish failed after retry")
                WKToastUtils.getInstance().showToast("麦克风未能开启，对方可能听不到你说话")
            }
            MicrophonePublishResult.SUPERSEDED -> Log.i("SampleCall", "callee microphone publish superseded")
            else -> Unit
        }
        syncActionStatusLater(200)
    }

    /**
     * A new result launcher is registered on each call. The callback shows a toast for each denied
     * permission and runs only when all were granted. If nothing is missing, the callback runs
     * immediately on the current thread. Video calls check microphone and camera, and voice calls
     * check only the microphone.
     */
    private fun requestNeededPermissions(onHasPermissions: () -> Unit) {
        // Registry
        val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                isGranted ->
            var isGrantedAll = false
            isGranted.forEach { (permission, isGranted) ->
                if (!isGranted) {
                    Toast.makeText(this,"Missing permission: $permission", Toast.LENGTH_SHORT).show()
                    isGrantedAll = true
                }
            }
            if (!isGrantedAll)
                onHasPermissions()
        }

        // Permission checks
        val permissionsNeeded = mutableListOf<String>()
        var permissions=listOf<String>(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        if(callType != 1){
            permissions=listOf<String>(Manifest.permission.RECORD_AUDIO)
        }
        permissions.forEach { permission ->
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                permissionsNeeded.add(permission)
            }
        }
        if (permissionsNeeded.isNotEmpty()) {
            requestPermissionLauncher.launch(permissionsNeeded.toTypedArray())
        } else {
            onHasPermissions()
        }
    }


}
