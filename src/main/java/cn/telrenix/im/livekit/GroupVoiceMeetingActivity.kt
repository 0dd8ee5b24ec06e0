/*
 * Runs a group voice meeting on LiveKit. It decides whether the user hosts or joins, asks for
 * microphone permission, gets a room token (passed in, newly created, or from accepting) and
 * connects the room. After connecting, a loop polls the server's room state every two seconds and
 * stores the host, member states, profiles, duration and invitee list in fields that
 * refreshParticipants and renderControls draw from. Room events go to GroupMeetingEventCollector,
 * and CallAudioRouter calls back into renderControls when the output device changes. Leaving
 * reports to the server through leaveMeeting and then tears the call down in finishMeeting, while
 * minimizing hands the live room to LiveKitManagerV2.
 */
package cn.telrenix.im.livekit

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import cn.telrenix.im.livekit.services.AcceptRes
import cn.telrenix.im.livekit.services.CreateRoomRes
import cn.telrenix.im.livekit.services.LiveKitModel
import com.alibaba.fastjson.JSONObject
import com.chat.base.base.WKBaseActivity
import com.chat.base.config.WKApiConfig
import com.chat.base.config.WKConfig
import com.chat.base.endpoint.EndpointManager
import com.chat.base.net.IRequestResultListener
import com.chat.base.net.entity.CommonResponse
import com.chat.base.ui.components.AvatarView
import com.chat.base.utils.AndroidUtilities
import com.chat.base.utils.WKToastUtils
import com.chat.base.utils.permission.PermissionInterceptor
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.twilio.audioswitch.AudioDevice
import com.lorvevan.wukongim.WKIM
import com.lorvevan.wukongim.entity.WKChannelType
import cn.telrenix.im.livekit.databinding.ActGroupVoiceMeetingBinding
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import java.util.concurrent.CancellationException

class GroupVoiceMeetingActivity : WKBaseActivity<ActGroupVoiceMeetingBinding>() {
    companion object {
        /**
         * Endpoint name registered in initData and removed in onDestroy; callers pass a list of
         * UIDs, and the ones not already invited are appended to invitedUIDs.
         */
        const val INVITES_UPDATED_ENDPOINT = "group_voice_invites_updated"
        /**
         * Compared only in onRequestPermissionsResult; the XXPermissions request reports through
         * its own callback instead.
         */
        private const val REQUEST_AUDIO = 621
    }

    private var channelId = ""
    /**
     * Default title, also used when the manager supplies an empty channel name.
     */
    private var channelName = "群语音"
    internal var roomName = ""
    /**
     * Token supplied by the caller for a room created beforehand; a host that has both this and
     * roomName connects with it and skips createRoom.
     */
    private var precreatedToken = ""
    internal var isHost = false
    /**
     * Set once by leaveMeeting; it ends the polling loop, makes later leave calls return early,
     * and suppresses the "ended" toast in refreshRoomState.
     */
    internal var isLeaving = false
    /**
     * True while the screen is deliberately put away (minimize, member picker, conflicting call);
     * onDestroy does not leave the meeting while it is set, and onResume clears it.
     */
    private var minimized = false
    /**
     * Together with durationLoopStarted, ensures the collector and the polling loop are launched
     * at most once, even though several openMeeting paths call them.
     */
    private var eventCollectionStarted = false
    private var durationLoopStarted = false
    private var invitedUIDs = arrayListOf<String>()
    private var currentHostUID = ""
    /**
     * Per-UID objects from the server holding "state" and "muted". Until the first poll this is
     * empty, so everyone reads as unmuted and every invitee as ringing.
     */
    private var memberStates = JSONObject()
    /**
     * Server profiles used as the fallback for avatar cache keys and names in addBadge.
     */
    private var memberProfiles = JSONObject()
    /**
     * Duration reported by the server; refreshParticipants shows the larger of this and the
     * locally measured time.
     */
    private var serverDurationMs = 0L
    /**
     * Prevents overlapping state requests when one takes longer than the two-second loop delay.
     */
    private var stateRequestInFlight = false
    internal var room: Room? = null
    internal var microphoneAvailable = true
    /**
     * The router callback is posted to the UI thread, and it skips rendering once the activity is
     * finishing or destroyed, because renderControls touches views.
     */
    internal val callAudioRouter = CallAudioRouter {
        runOnUiThread { if (!isFinishing && !isDestroyed) renderControls() }
    }

    override fun getViewBinding() = ActGroupVoiceMeetingBinding.inflate(layoutInflater).also {
        // Keeps the screen on for the whole call; the flag is cleared in onDestroy.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun initData() {
        // Removes any handler left by an earlier instance so that only this activity receives
        // invite updates.
        EndpointManager.getInstance().remove(INVITES_UPDATED_ENDPOINT)
        EndpointManager.getInstance().setMethod(INVITES_UPDATED_ENDPOINT) { inviteTask ->
            val inviteUIDs = inviteTask as? List<*> ?: return@setMethod null
            // Only new UIDs are appended. For example, invited [a, b] plus payload [b, c] gives
            // [a, b, c].
            val addedUIDs = inviteUIDs.map { it as String }.filterNot { invitedUIDs.contains(it) }
            invitedUIDs.addAll(addedUIDs); refreshParticipants(); true
        }
        val manager = LiveKitManagerV2.getInstance()
        // Intent extras take priority. Otherwise the manager's current call is used, and
        // runCatching turns any exception from its getter into an empty string.
        channelId = intent.getStringExtra("channelId") ?: runCatching { manager.channelId }.getOrDefault("")
        channelName = intent.getStringExtra("channelName")
            ?: runCatching { manager.channelName }.getOrDefault("").ifEmpty { "群语音" }
        roomName = intent.getStringExtra("roomName") ?: runCatching { manager.roomName }.getOrDefault("")
        precreatedToken = intent.getStringExtra("roomToken") ?: ""
        invitedUIDs = intent.getStringArrayListExtra("inviteUIDs") ?: arrayListOf()
        // Without the extra, the user counts as host when the manager already holds a room config.
        isHost = intent.getBooleanExtra("isHost", manager.roomConfig != null)
        // Only the host knows the host UID locally; joiners learn it from the first poll.
        currentHostUID = if (isHost) WKConfig.getInstance().uid else ""
        wkVBinding.groupName.text = channelName
        wkVBinding.leaveButton.text = if (isHost) "结束" else "离开"
        wkVBinding.inviteButton.visibility = if (isHost) View.VISIBLE else View.GONE
        sizeControlDrawables()
        refreshParticipants()
        // Without permission, the request path below still opens the meeting, just with the
        // microphone disabled.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) openMeeting() else requestAudioPermission()
    }

    private fun requestAudioPermission() {
        XXPermissions.with(this).permission(Manifest.permission.RECORD_AUDIO)
            .interceptor(PermissionInterceptor(getString(com.chat.base.R.string.audio_call_permission_desc)))
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, all: Boolean) = openMeeting()
                // A denial does not block entry; the microphone is marked unavailable, so connect
                // leaves it off and renderControls disables its button.
                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    microphoneAvailable = false
                    WKToastUtils.getInstance().showToast("已进入群语音，但麦克风不可用；可在系统设置中开启")
                    openMeeting()
                }
            })
    }

    override fun initListener() {
        wkVBinding.backButton.setOnClickListener { minimizeMeeting() }
        wkVBinding.inviteButton.setOnClickListener {
            // 已离开、未接听、已拒绝或失败的受邀成员可被重新选择邀请；其余受邀成员和已在房间内的成员被排除
            val presentUIDs = mutableSetOf(WKConfig.getInstance().uid)
            room?.remoteParticipants?.keys?.forEach { presentUIDs.add(participantIdentity(it)) }
            val activeUIDs = invitedUIDs.filterNot {
                // Invitees in a terminal state are dropped from the exclusion list so they can be
                // picked again; invitees with no state entry remain excluded.
                memberStates.getJSONObject(it)?.getString("state") in setOf("left", "no_answer", "declined", "failed")
            }.toMutableSet()
            activeUIDs.addAll(presentUIDs)
            // Counts entries in memberStates, which cover both in-room and still-ringing members.
            val activeCount = memberStates.values.count {
                val state = (it as? JSONObject)?.getString("state")
                state in setOf("joined", "joining", "ringing", "reconnecting")
            }
            val params = org.json.JSONObject().apply {
                put("channelId", channelId); put("channelType", WKChannelType.GROUP)
                put("roomName", roomName); put("excludedUIDs", JSONArray(activeUIDs.toList()))
                // Capacity is nine. For example, 3 active states and 4 present users give max 4,
                // leaving 5 selectable; the result never goes below 0.
                put("maxSelectCount", (9 - maxOf(activeCount, presentUIDs.size)).coerceAtLeast(0))
            }
            // Set before the picker opens so that onDestroy does not end the call if this activity
            // is destroyed meanwhile; it is reset on failure and in onResume.
            minimized = true
            // The picker endpoint must return exactly true; null or any other value counts as
            // failure.
            if (EndpointManager.getInstance().invoke("open_group_voice_member_picker", params) != true) {
                minimized = false
                WKToastUtils.getInstance().showToast("无法打开成员列表，请稍后重试")
            }
        }
        wkVBinding.micButton.setOnClickListener {
            // Launched in lifecycleScope, so the toggle is cancelled together with the activity.
            lifecycleScope.launch { toggleMicrophone() }
        }
        wkVBinding.speakerButton.setOnClickListener {
            // Re-renders at once so the speaker label matches the newly toggled device.
            callAudioRouter.toggleOutput()
            renderControls()
        }
        wkVBinding.leaveButton.setOnClickListener {
            // A host chooses between leaving and ending; anyone else only confirms leaving.
            if (isHost) showHostLeaveOptions() else showExitConfirmation("leave")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial here takes the same path as the XXPermissions denial: the meeting opens without
        // a microphone.
        if (requestCode == REQUEST_AUDIO && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) openMeeting()
        else if (requestCode == REQUEST_AUDIO) {
            microphoneAvailable = false
            WKToastUtils.getInstance().showToast("已进入群语音，但麦克风不可用；可在系统设置中开启")
            openMeeting()
        }
    }

    private fun openMeeting() {
        val manager = LiveKitManagerV2.getInstance()
        // A room already held by the manager means an ongoing call, for example one reopened after
        // minimizing.
        if (manager.room != null) {
            val currentRoomName = runCatching { manager.roomName }.getOrDefault("")
            // A conflict is only a known room name that differs from the known current one; if
            // either name is empty, the existing room is reused.
            if (roomName.isNotEmpty() && currentRoomName.isNotEmpty() && roomName != currentRoomName) {
                WKToastUtils.getInstance().showToast("请先结束当前通话")
                // Marked minimized so that onDestroy does not leave the other call while this
                // screen closes.
                minimized = true
                finish()
                return
            }
            room = manager.room
            callAudioRouter.bind(room)
            callAudioRouter.selectPreferredOutput()
            roomName = currentRoomName.ifEmpty { roomName }
            // This reattach path requests no token and makes no connect call; it only rebinds
            // audio, events, UI and polling.
            collectEvents(); refreshParticipants(); renderControls(); startDurationLoop(); return
        }
        room = if (isHost) manager.createVideoRoom(applicationContext, channelName, channelId, WKChannelType.GROUP, 2)
        else manager.createAcceptVideoRoom(applicationContext, roomName, channelName, channelId, WKChannelType.GROUP, 2)
        callAudioRouter.bind(room)
        // With a precreated token, the manager gets the same config that createAndConnect would
        // store, and then the room connects directly.
        if (isHost && precreatedToken.isNotEmpty() && roomName.isNotEmpty()) {
            val config = CreateRoomRes().apply { room_name = roomName; token = precreatedToken }
            manager.roomConfig = config
            manager.roomName = roomName
            collectEvents()
            connect(precreatedToken)
        } else if (isHost) createAndConnect() else acceptAndConnect()
    }

    private fun createAndConnect() {
        LiveKitModel.getInstance().createRoom(channelId, WKChannelType.GROUP, 2, invitedUIDs,
            object : LiveKitModel.iRoomCreateListener {
                override fun onResult(code: Int, msg: String?, result: CreateRoomRes?) {
                    // A missing or empty token counts as failure whatever the code; the server
                    // message or a default is shown before teardown.
                    if (result?.token.isNullOrEmpty()) {
                        WKToastUtils.getInstance().showToast(msg ?: "创建群语音失败"); finishMeeting(); return
                    }
                    LiveKitManagerV2.getInstance().roomConfig = result
                    // The token check above ensures result is non-null at this point.
                    LiveKitManagerV2.getInstance().roomName = result!!.room_name
                    // The server-assigned name replaces the local one, so polling and leaving use
                    // it.
                    roomName = result.room_name
                    collectEvents(); connect(result.token)
                }
            })
    }

    private fun acceptAndConnect() {
        LiveKitModel.getInstance().videoCallAccept(roomName, object : LiveKitModel.iRoomAcceptListener {
            override fun onResult(code: Int, msg: String?, result: AcceptRes?) {
                // Same rule as creation: no token means the call cannot be joined, and the screen
                // is torn down.
                if (result?.token.isNullOrEmpty()) {
                    WKToastUtils.getInstance().showToast(msg ?: "群语音已结束"); finishMeeting(); return
                }
                LiveKitManagerV2.getInstance().acceptConfig = result
                LiveKitManagerV2.getInstance().roomName = roomName
                collectEvents(); connect(result!!.token)
            }
        })
    }

    private fun connect(token: String) = lifecycleScope.launch {
        try {
            // Connecting, enabling the microphone and the first render must all finish within 15
            // seconds.
            withTimeout(15_000) {
                // With no room, the block returns without connecting and without any error.
                val currentRoom = room ?: return@withTimeout
                currentRoom.connect(WKApiConfig.getRtcUrl(), token)
                currentRoom.localParticipant.setMicrophoneEnabled(microphoneAvailable)
                refreshParticipants()
                renderControls()
                startDurationLoop()
            }
        }
        catch (e: TimeoutCancellationException) { WKToastUtils.getInstance().showToast("语音连接超时，请检查网络后重试"); leaveMeeting() }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { WKToastUtils.getInstance().showToast("语音连接失败，请检查网络后重试"); leaveMeeting() }
    }

    private fun collectEvents() {
        if (eventCollectionStarted) return
        eventCollectionStarted = true
        lifecycleScope.launch {
            // Collects from the room held when the coroutine starts; a null room means no
            // collection, and the started flag stays set.
            val collectedRoom = room ?: return@launch
            collectedRoom.events.events.collect(GroupMeetingEventCollector<RoomEvent>(collectedRoom, this@GroupVoiceMeetingActivity))
        }
    }

    internal fun startDurationLoop() {
        if (durationLoopStarted) return
        durationLoopStarted = true
        lifecycleScope.launch {
            // isLeaving is checked every two seconds, so the loop stops within one delay after
            // leaving; it also stops when lifecycleScope is cancelled.
            while (!isLeaving) {
                // refreshRoomState is asynchronous, so this redraw uses the previous server data
                // with fresh speaking flags.
                refreshRoomState()
                refreshParticipants()
                delay(2000)
            }
        }
    }

    internal fun refreshParticipants() {
        // The local user comes first, then remote identities converted by participantIdentity;
        // distinct removes duplicates.
        val uids = arrayListOf(WKConfig.getInstance().uid)
        room?.remoteParticipants?.keys?.forEach { uids.add(participantIdentity(it)) }
        // Counts only connected users; pending invitees are not included.
        wkVBinding.participantCount.text = "当前 ${uids.distinct().size} 人"
        // The whole list is rebuilt on every call.
        wkVBinding.participantList.removeAllViews()
        uids.distinct().take(9).forEach {
            // Mute status comes from the server's member states, not from LiveKit track state.
            val muted = memberStates.getJSONObject(it)?.getBooleanValue("muted") == true
            val speaking = isParticipantSpeaking(it)
            // The host check comes before the self check, so a host sees the host label on their
            // own badge.
            val role = when {
                it == currentHostUID -> "主持人"
                it == WKConfig.getInstance().uid -> "我"
                else -> "已加入"
            }
            addBadge(it, when {
                muted -> "$role · 已静音"
                speaking -> "$role · 正在说话"
                else -> role
            }, speaking)
        }
        // Only the host sees pending invitees, filling the list up to nine badges. For example, 4
        // connected users leave room for 5 invitees, and 9 or more leave none.
        if (isHost) invitedUIDs.filterNot { uids.contains(it) }
            .take(9 - minOf(uids.distinct().size, 9))
            .forEach {
                // An invitee with no state entry is shown as ringing.
                val state = memberStates.getJSONObject(it)?.getString("state") ?: "ringing"
                addBadge(it, memberStateText(state), false)
            }
        val localElapsed = LiveKitManagerV2.getInstance().startTimeMillis
            .takeIf { it > 0 }?.let { System.currentTimeMillis() - it } ?: 0L
        val elapsed = maxOf(serverDurationMs, localElapsed)
        // More than one UID means at least one remote participant is present; otherwise the
        // waiting text is shown.
        wkVBinding.meetingState.text = if (uids.size > 1) "群语音进行中 · ${elapsed.duration()}\n成员离开不会结束会议"
        else "房间已创建，正在等待成员加入\n你可以继续邀请群成员"
    }

    // 通过反射读取身份的 value，取不到或为空时退回 toString()
    private fun participantIdentity(identity: Any): String {
        // The same conversion supplies badge UIDs and speaking lookups, so both always agree on
        // identity strings.
        val value = runCatching { identity.javaClass.getMethod("getValue").invoke(identity)?.toString() }.getOrNull()
        return value?.takeIf(String::isNotBlank) ?: identity.toString()
    }

    private fun isParticipantSpeaking(uid: String): Boolean {
        // The local user is checked through localParticipant; remote users are found by scanning
        // entries and matching converted identities.
        if (uid == WKConfig.getInstance().uid) return room?.localParticipant?.isSpeaking == true
        return room?.remoteParticipants?.entries?.any {
            participantIdentity(it.key) == uid && it.value.isSpeaking
        } == true
    }

    private fun addBadge(uid: String, status: String, speaking: Boolean) {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Each card is 76dp wide and fills the list's height.
            layoutParams = LinearLayout.LayoutParams(dp(76), ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val member = WKIM.getInstance().channelMembersManager.getMember(channelId, WKChannelType.GROUP, uid)
        val cachedProfile = memberProfiles.getJSONObject(uid)
        val avatarCacheKey = member?.memberAvatarCacheKey?.takeIf(String::isNotBlank)
            ?: cachedProfile?.getString("avatar_cache_key")?.takeIf(String::isNotBlank) ?: uid
        val avatar = AvatarView(this).apply {
            setSize(50f)
            showAvatar(uid, WKChannelType.PERSONAL, avatarCacheKey)
            imageView.strokeWidth = if (speaking) dp(2).toFloat() else 0f
            // The stroke color is always set; a width of 0 hides the ring when the member is not
            // speaking.
            imageView.setStrokeColor(ColorStateList.valueOf(Color.rgb(65, 201, 158)))
            layoutParams = LinearLayout.LayoutParams(dp(54), dp(54))
        }
        val conversation = WKIM.getInstance().channelManager.getChannel(uid, WKChannelType.PERSONAL)
        val currentUser = WKConfig.getInstance().userInfo
        // For yourself only the account name is used. Others fall back from group remark to member
        // name, personal channel remark, channel name and server profile, and finally to the
        // default label.
        val name = (if (uid == WKConfig.getInstance().uid) {
            currentUser?.name?.takeIf(String::isNotBlank)
        } else {
            member?.memberRemark?.takeIf(String::isNotBlank)
                ?: member?.memberName?.takeIf(String::isNotBlank)
                ?: conversation?.channelRemark?.takeIf(String::isNotBlank)
                ?: conversation?.channelName?.takeIf(String::isNotBlank)
                ?: cachedProfile?.getString("name")?.takeIf(String::isNotBlank)
        }) ?: "成员"
        val label = TextView(this).apply {
            gravity = Gravity.CENTER
            text = "$name\n$status"
            maxLines = 2
            textSize = 10f
            setTextColor(Color.rgb(80, 105, 128))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40))
        }
        card.addView(avatar)
        card.addView(label)
        wkVBinding.participantList.addView(card)
    }

    /**
     * Unknown states, including an empty one, show the ringing text, matching the default in
     * refreshParticipants.
     */
    private fun memberStateText(state: String): String = when (state) {
        "joining" -> "正在加入"; "joined" -> "已加入"; "reconnecting" -> "正在重连"
        "declined" -> "已拒绝"; "busy" -> "忙线"; "no_answer" -> "未接听"
        "failed" -> "连接失败"; "left" -> "已离开"; "ended" -> "已结束"; else -> "呼叫中"
    }

    private fun refreshRoomState() {
        // Skipped while the room name is unknown or while a request is still pending.
        if (roomName.isEmpty() || stateRequestInFlight) return
        stateRequestInFlight = true
        LiveKitModel.getInstance().getGroupRoomState(roomName, object : IRequestResultListener<JSONObject> {
            override fun onSuccess(result: JSONObject?) {
                stateRequestInFlight = false
                if (result == null) return
                // An inactive or ended room is announced to other listeners; the screen finishes
                // unless the user is already leaving.
                if (!result.getBooleanValue("active") || result.getString("room_state") == "ended") {
                    EndpointManager.getInstance().invoke("group_voice_room_ended", roomName)
                    if (!isLeaving) {
                        WKToastUtils.getInstance().showToast("群语音已结束")
                        finishMeeting()
                    }
                    return
                }
                // The host can change on the server. An absent host_uid keeps the old value, and
                // isHost is recomputed so the buttons switch roles.
                currentHostUID = result.getString("host_uid") ?: currentHostUID
                isHost = currentHostUID == WKConfig.getInstance().uid
                // Replaced wholesale on every poll; a missing object becomes empty.
                memberStates = result.getJSONObject("member_states") ?: JSONObject()
                memberProfiles = result.getJSONObject("member_profiles") ?: JSONObject()
                serverDurationMs = result.getLongValue("duration_ms")
                // The invitee list is replaced only when the server sends an array; null or blank
                // entries are dropped.
                result.getJSONArray("invite_uids")?.let { array ->
                    invitedUIDs = ArrayList<String>().apply {
                        for (index in 0 until array.size) array.getString(index)?.takeIf(String::isNotBlank)?.let(::add)
                    }
                }
                wkVBinding.leaveButton.text = if (isHost) "结束" else "离开"
                wkVBinding.inviteButton.visibility = if (isHost) View.VISIBLE else View.GONE
                refreshParticipants()
            }

            override fun onFail(code: Int, msg: String?) { stateRequestInFlight = false }
        })
    }

    internal fun renderControls() {
        // Without a microphone the button is disabled and stays in its selected (muted) look.
        if (!microphoneAvailable) {
            wkVBinding.micButton.isEnabled = false
            wkVBinding.micButton.isSelected = true
            wkVBinding.micButton.text = "麦克风不可用"
        } else {
            // With no room yet, the microphone is treated as enabled.
            val enabled = room?.localParticipant?.isMicrophoneEnabled ?: true
            wkVBinding.micButton.isSelected = !enabled
            wkVBinding.micButton.text = if (!enabled) "取消静音" else "静音"
        }
        val selectedDevice = callAudioRouter.selectedDevice()
        // The button is selected whenever the output is not the speakerphone.
        wkVBinding.speakerButton.isSelected = selectedDevice !is AudioDevice.Speakerphone
        wkVBinding.speakerButton.text = when (selectedDevice) {
            is AudioDevice.Speakerphone -> "扬声器"
            is AudioDevice.Earpiece -> "听筒"
            is AudioDevice.BluetoothHeadset -> "蓝牙耳机"
            is AudioDevice.WiredHeadset -> "有线耳机"
            else -> "音频设备"
        }
    }

    /**
     * Gives each button a 54dp top icon; mutate keeps the bounds from affecting other users of the
     * same drawable.
     */
    private fun sizeControlDrawables() {
        val iconSize = dp(54)
        listOf(
            wkVBinding.micButton to R.drawable.selector_calling_action_mic,
            wkVBinding.speakerButton to R.drawable.selector_calling_action_speaker,
            wkVBinding.leaveButton to R.mipmap.ic_video_call_cancel,
        ).forEach { (button, drawableId) ->
            ContextCompat.getDrawable(this, drawableId)?.mutate()?.let { drawable ->
                drawable.setBounds(0, 0, iconSize, iconSize)
                button.setCompoundDrawables(null, drawable, null, null)
            }
        }
    }

    private fun minimizeMeeting() {
        // Marks minimized so that onDestroy does not leave the call, which stays with the manager.
        minimized = true
        LiveKitManagerV2.getInstance().minimize(this)
    }

    private fun leaveMeeting() {
        // The mode follows the current host status; connect failures and onDestroy use this
        // overload.
        leaveMeeting(if (isHost) "end" else "leave")
    }

    private fun leaveMeeting(mode: String) {
        // The first call wins; the button is disabled so the user cannot trigger it again.
        if (isLeaving) return
        isLeaving = true
        wkVBinding.leaveButton.isEnabled = false
        val currentRoomName = roomName
        if (currentRoomName.isNotEmpty()) {
            // Counts as connected when any remote participant is present at the moment of leaving.
            val remoteCount = room?.remoteParticipants?.size ?: 0
            val connected = remoteCount > 0
            val durationMs = CallConnectionEvidence.durationMs(
                connected, LiveKitManagerV2.getInstance().startTimeMillis, System.currentTimeMillis()
            )
            LiveKitModel.getInstance().videoCallCancel(currentRoomName, mode, connected, durationMs,
                leaveMeetingListener<CommonResponse>(mode, currentRoomName))
        } else finishMeeting()
    }

    private fun <T> leaveMeetingListener(mode: String, activeRoom: String): IRequestResultListener<T> =
        object : IRequestResultListener<T> {
            override fun onSuccess(result: T) {
                // Only a successful "end" is broadcast; failure still finishes, so the user is
                // never stuck on this screen.
                if (mode == "end") EndpointManager.getInstance().invoke("group_voice_room_ended", activeRoom)
                finishMeeting()
            }

            override fun onFail(code: Int, msg: String?) {
                finishMeeting()
            }
        }

    private fun showHostLeaveOptions() {
        AlertDialog.Builder(this).setTitle("离开群语音")
            .setItems(arrayOf<CharSequence>("离开会议（会议继续）", "结束所有人的会议")) { _, which ->
                showExitConfirmation(if (which == 0) "leave" else "end")
            }.setNegativeButton("取消", null).show()
    }

    private fun showExitConfirmation(mode: String) {
        val ending = mode == "end"
        AlertDialog.Builder(this).setTitle(if (ending) "结束群语音" else "离开群语音")
            .setMessage(if (ending) "确定结束所有人的会议吗？" else "确定离开当前会议吗？")
            .setNegativeButton("取消", null).setPositiveButton("确定") { _, _ -> leaveMeeting(mode) }.show()
    }

    internal fun finishMeeting() {
        // The shared call is closed in the manager before the local room reference is dropped;
        // finish is skipped if the activity is already finishing.
        LiveKitManagerV2.getInstance().exitCalling(applicationContext)
        room = null
        if (!isFinishing) finish()
    }

    /**
     * Swipe-back minimizes instead of leaving.
     */
    override fun scrollToFinishActivity() = minimizeMeeting()

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Pressing home or opening recents minimizes unless a leave is already underway.
        if (!isLeaving) minimizeMeeting()
    }

    override fun onResume() {
        super.onResume()
        // Cleared on return, so a later real finish leaves the meeting in onDestroy.
        minimized = false
    }

    override fun onDestroy() {
        EndpointManager.getInstance().remove(INVITES_UPDATED_ENDPOINT)
        // The audio router is released on every destroy, including minimize and config changes.
        callAudioRouter.release()
        // Leaves only on a real finish that is neither a minimize nor an ongoing leave, and only
        // while the manager still holds a room.
        if (!minimized && !isLeaving && isFinishing && LiveKitManagerV2.getInstance().room != null) {
            leaveMeeting()
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onDestroy()
    }

    private fun dp(value: Int) = AndroidUtilities.dp2px(applicationContext, value)

    private fun Long.duration(): String {
        // Negative values clamp to 0, and minutes do not roll over into hours. For example, 125000
        // ms gives "02:05" and 3700 s gives "61:40".
        val seconds = coerceAtLeast(0) / 1000
        return "%02d:%02d".format(seconds / 60, seconds % 60)
    }
}
