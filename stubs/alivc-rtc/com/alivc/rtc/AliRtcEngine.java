// Stand-in for the RTC SDK's engine (the RTC SDK is not served here, and its media cloud can't be
// reached): it accepts the calls, keeps the engine's state, and tells its listeners of the join,
// connection, publish states, first packets and once-a-second send statistics that follow from that
// state. It has no camera, microphone or network: "sent" bytes are counted from the configured
// bitrates and from the external frames pushed to it. As with a real engine, the microphone runs
// until stopAudioCapture, and audio focus is taken on join and on startAudioCapture (a loss is
// reported through onAudioFocusChange). No other user ever joins its channels.
package com.alivc.rtc;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AliRtcEngine {
    private static final int OK = 0, ERR_STATE = -1, ERR_PARAM = -2;
    private static final long STATS_INTERVAL = 1000L;
    private static final int AUDIO_KBPS = 32, AUDIO_PACKETS_PER_SECOND = 50;
    private static AliRtcEngine instance;

    private final Context context;
    private final Handler callbacks = new Handler(Looper.getMainLooper());
    private final Runnable statsTick = this::stats;
    private AliRtcEngineEventListener events;
    private AliRtcEngineNotify notify;
    private AliRtcVideoObserver observer;
    private AudioManager.OnAudioFocusChangeListener focus;
    private boolean destroyed, joined, audioCapturing = true, audioPublish, videoPublish, micMuted;
    private boolean localVideo = true, videoCapture = true, previewing, externalSource, speakerphone;
    private boolean subscribeAllAudio = true, subscribeAllVideo = true, firstAudioSent, firstVideoSent;
    private String channel, userId, token;
    private AliRtcConnectionStatus connection = AliRtcConnectionStatus.AliRtcConnectionStatusInit;
    private AliRtcPublishState audioState = AliRtcPublishState.AliRtcPublishIdle, videoState = AliRtcPublishState.AliRtcPublishIdle;
    private AliRtcCameraDirection direction = AliRtcCameraDirection.CAMERA_FRONT;
    private AliRtcVideoEncoderConfiguration encoder = new AliRtcVideoEncoderConfiguration();
    private AliRTCSdkChannelProfile profile;
    private AliRTCSdkClientRole role;
    private AliRtcOrientationMode orientation;
    private AliRtcVideoCanvas localCanvas;
    private final Map<String, AliRtcVideoCanvas> remoteCanvases = new HashMap<>();
    private final Set<String> audioSubscriptions = new HashSet<>(), videoSubscriptions = new HashSet<>(), mutedRemote = new HashSet<>();
    private int cameraFps = 25, pushedFrames, frameWidth, frameHeight;
    private long joinedAt, audioPublishedAt, videoPublishedAt, lastStats, audioBytes, audioPackets, videoBytes;

    private AliRtcEngine(Context context) { this.context = context; }

    /** One engine per process until it is destroyed; the next call then makes a new one. */
    public static synchronized AliRtcEngine getInstance(Context context) {
        if (instance == null) instance = new AliRtcEngine(context.getApplicationContext());
        return instance;
    }

    public interface AliRtcDestroyListener { void onDestroyCompletion(); }

    /** Leaves the channel, drops every listener and releases audio focus; then reports completion. */
    public void destroy(AliRtcDestroyListener listener) {
        synchronized (this) {
            destroyed = true; joined = false; channel = null; audioCapturing = previewing = false;
            connection = AliRtcConnectionStatus.AliRtcConnectionStatusDisconnected;
            events = null; notify = null; observer = null;
            callbacks.removeCallbacks(statsTick);
        }
        abandonAudioFocus();
        synchronized (AliRtcEngine.class) { if (instance == this) instance = null; }
        if (listener != null) listener.onDestroyCompletion();
    }

    public synchronized void setRtcEngineEventListener(AliRtcEngineEventListener listener) { events = listener; }
    public synchronized void setRtcEngineNotify(AliRtcEngineNotify listener) { notify = listener; }
    public synchronized void setChannelProfile(AliRTCSdkChannelProfile value) { profile = value; }
    public synchronized void setClientRole(AliRTCSdkClientRole value) { role = value; }
    public synchronized void setDeviceOrientationMode(AliRtcOrientationMode value) { orientation = value; }
    public synchronized void setDefaultSubscribeAllRemoteAudioStreams(boolean value) { subscribeAllAudio = value; }
    public synchronized void setDefaultSubscribeAllRemoteVideoStreams(boolean value) { subscribeAllVideo = value; }
    public synchronized void enableSpeakerphone(boolean value) { speakerphone = value; }
    public synchronized void registerVideoSampleObserver(AliRtcVideoObserver value) { observer = value; }
    public synchronized void unRegisterVideoSampleObserver() { observer = null; }

    public synchronized int setVideoEncoderConfiguration(AliRtcVideoEncoderConfiguration value) {
        if (destroyed) return ERR_STATE;
        if (value == null || value.dimensions == null || value.dimensions.width <= 0 || value.dimensions.height <= 0
                || value.frameRate <= 0 || value.bitrate < 0) return ERR_PARAM;
        encoder = value; return OK;
    }

    public synchronized int setCameraCapturerConfiguration(AliEngineCameraCapturerConfiguration value) {
        if (destroyed) return ERR_STATE;
        if (value == null || value.fps < 0) return ERR_PARAM;
        if (value.cameraDirection == AliRtcCameraDirection.CAMERA_FRONT || value.cameraDirection == AliRtcCameraDirection.CAMERA_REAR)
            direction = value.cameraDirection;
        if (value.fps > 0) cameraFps = value.fps;
        return OK;
    }

    public View createRenderTextureView(Context context) { return new TextureView(context); }

    public synchronized int setLocalViewConfig(AliRtcVideoCanvas canvas, AliRtcVideoTrack track) {
        if (destroyed) return ERR_STATE;
        if (canvas == null) return ERR_PARAM;
        localCanvas = canvas.view == null ? null : canvas; return OK;
    }

    public synchronized int setRemoteViewConfig(AliRtcVideoCanvas canvas, String uid, AliRtcVideoTrack track) {
        if (destroyed) return ERR_STATE;
        if (canvas == null || uid == null || uid.isEmpty()) return ERR_PARAM;
        String key = uid + "/" + track;
        // Only the canvas is kept and nothing is drawn into its view, whereas the real engine
        // renders the remote user's video there.
        if (canvas.view == null) remoteCanvases.remove(key); else remoteCanvases.put(key, canvas);
        return OK;
    }

    // ---- capture ----

    public int startAudioCapture() {
        synchronized (this) { if (destroyed) return ERR_STATE; audioCapturing = true; }
        requestAudioFocus(); return OK;
    }

    public synchronized int stopAudioCapture() {
        if (destroyed) return ERR_STATE;
        audioCapturing = false; return OK;
    }

    /**
     * The mode is ignored and only a flag is stored; the real engine uses the mode to choose which
     * local audio is muted.
     */
    public synchronized int muteLocalMic(boolean mute, AliRtcMuteLocalAudioMode mode) {
        if (destroyed) return ERR_STATE;
        micMuted = mute; return OK;
    }

    public synchronized int enableLocalVideo(boolean enable) { if (destroyed) return ERR_STATE; localVideo = enable; return OK; }
    public synchronized int enableVideoCapture(boolean enable) { if (destroyed) return ERR_STATE; videoCapture = enable; return OK; }
    public synchronized int startPreview() { if (destroyed) return ERR_STATE; previewing = true; return OK; }
    public synchronized void stopPreview() { previewing = false; }

    /** The camera runs while video and capture are enabled, no external source replaces it, and it is previewed or published. */
    public synchronized boolean isCameraOn() {
        return !destroyed && localVideo && videoCapture && !externalSource && (previewing || joined && videoPublish);
    }

    public synchronized AliRtcCameraDirection getCurrentCameraDirection() {
        return isCameraOn() ? direction : AliRtcCameraDirection.CAMERA_INVALID;
    }

    public synchronized int switchCamera() {
        if (!isCameraOn()) return ERR_STATE;
        direction = direction == AliRtcCameraDirection.CAMERA_FRONT ? AliRtcCameraDirection.CAMERA_REAR : AliRtcCameraDirection.CAMERA_FRONT;
        return OK;
    }

    public synchronized int setExternalVideoSource(boolean enable, boolean useTexture, AliRtcVideoTrack track, AliRtcRenderMode mode) {
        if (destroyed) return ERR_STATE;
        if (track != AliRtcVideoTrack.AliRtcVideoTrackCamera) return ERR_PARAM;
        externalSource = enable; pushedFrames = 0; return OK;
    }

    /** Accepts one I420 frame for the camera track while the external source is on; it counts toward the sent video. */
    public int pushExternalVideoFrame(AliRtcRawDataFrame frame, AliRtcVideoTrack track) {
        AliRtcVideoObserver sampler;
        synchronized (this) {
            if (destroyed || !externalSource || track != AliRtcVideoTrack.AliRtcVideoTrackCamera) return ERR_STATE;
            if (frame == null || frame.frame == null || frame.format != AliRtcVideoFormat.AliRtcVideoFormatI420
                    || frame.width <= 0 || frame.height <= 0 || frame.videoFrameLength < frame.width * frame.height * 3 / 2
                    || frame.frame.length < frame.videoFrameLength) return ERR_PARAM;
            pushedFrames++; frameWidth = frame.width; frameHeight = frame.height; sampler = observer;
        }
        if (sampler != null) {
            AliRtcVideoSample sample = new AliRtcVideoSample();
            sample.format = frame.format; sample.data = frame.frame; sample.width = frame.width; sample.height = frame.height;
            sample.strideY = frame.lineSize != null && frame.lineSize.length > 0 ? frame.lineSize[0] : frame.width;
            int position = sampler.onGetObservedFramePosition();
            if ((position & AliRtcVideoObserPosition.AliRtcPositionPostCapture.getValue()) != 0)
                sampler.onLocalVideoSample(AliRtcVideoSourceType.AliRtcVideosourceCameraType, sample);
            if ((position & AliRtcVideoObserPosition.AliRtcPositionPreEncoder.getValue()) != 0)
                sampler.onPreEncodeVideoSample(AliRtcVideoSourceType.AliRtcVideosourceCameraType, sample);
        }
        return OK;
    }

    private void requestAudioFocus() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return;
        synchronized (this) {
            if (focus != null) return;
            focus = change -> deliver(() -> { AliRtcEngineNotify target = notify; if (target != null) target.onAudioFocusChange(change); });
        }
        audio.requestAudioFocus(focus, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
    }

    public int abandonAudioFocus() {
        AudioManager.OnAudioFocusChangeListener held;
        synchronized (this) { held = focus; focus = null; }
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (held != null && audio != null) audio.abandonAudioFocus(held);
        return OK;
    }

    // ---- channel ----

    /** Joins at once: the listeners hear the connection, the join result and the publish states that follow. */
    public int joinChannel(String token, String channelId, String userId, String userName) {
        synchronized (this) {
            if (destroyed || channel != null) return ERR_STATE;
            if (token == null || token.isEmpty() || channelId == null || channelId.isEmpty() || userId == null || userId.isEmpty()) return ERR_PARAM;
            this.token = token; channel = channelId; this.userId = userId; joinedAt = SystemClock.elapsedRealtime();
        }
        requestAudioFocus();
        connection(AliRtcConnectionStatus.AliRtcConnectionStatusConnecting, AliRtcConnectionStatusChangeReason.AliRtcConnectionChangedByJoin);
        // The real engine reaches its servers before reporting a join and can report an error
        // code; here the join always succeeds with result 0 on the next main-looper turn.
        deliver(() -> {
            String joinedChannel;
            synchronized (this) {
                if (destroyed || !channelId.equals(channel)) return;
                joined = true; joinedChannel = channel; lastStats = SystemClock.elapsedRealtime();
            }
            connection(AliRtcConnectionStatus.AliRtcConnectionStatusConnected, AliRtcConnectionStatusChangeReason.AliRtcConnectionChangedByJoin);
            AliRtcEngineEventListener target = events;
            if (target != null) target.onJoinChannelResult(OK, joinedChannel, userId, elapsed(joinedAt));
            publishStates();
            callbacks.removeCallbacks(statsTick); callbacks.postDelayed(statsTick, STATS_INTERVAL);
        });
        return OK;
    }

    public synchronized int refreshAuthInfo(String token) {
        if (destroyed || channel == null) return ERR_STATE;
        if (token == null || token.isEmpty()) return ERR_PARAM;
        this.token = token; return OK;
    }

    public synchronized AliRtcConnectionStatus getCurrentConnectionStatus() { return connection; }
    /**
     * Always an empty array here; the real engine returns the users online in the joined channel.
     */
    public synchronized String[] getOnlineRemoteUsers() { return new String[0]; }
    public synchronized boolean isDualStreamPublished() { return false; }

    public synchronized AliRtcVideoFormat getVideoCodecType(AliRtcVideoCodecKindType kind) {
        return kind == AliRtcVideoCodecKindType.AliRtcVideoCodecKind_Encoder ? AliRtcVideoFormat.AliRtcVideoFormatI420 : null;
    }

    public synchronized AliRtcVideoCodecManufacturer getCurrentEncoderManufacturer(AliRtcVideoTrack track) {
        return videoState == AliRtcPublishState.AliRtcPublished ? AliRtcVideoCodecManufacturer.AliRtcVideoCodecManufacturerSoftware : null;
    }

    public int publishLocalAudioStream(boolean enable) {
        synchronized (this) { if (destroyed) return ERR_STATE; audioPublish = enable; }
        publishStates(); return OK;
    }

    public int publishLocalVideoStream(boolean enable) {
        synchronized (this) { if (destroyed) return ERR_STATE; videoPublish = enable; }
        publishStates(); return OK;
    }

    public synchronized int subscribeRemoteAudioStream(String uid, boolean subscribe) {
        if (destroyed) return ERR_STATE;
        if (uid == null || uid.isEmpty()) return ERR_PARAM;
        if (subscribe) audioSubscriptions.add(uid); else audioSubscriptions.remove(uid);
        return OK;
    }

    public synchronized int subscribeRemoteVideoStream(String uid, AliRtcVideoTrack track, boolean subscribe) {
        if (destroyed) return ERR_STATE;
        if (uid == null || uid.isEmpty() || track == null) return ERR_PARAM;
        if (subscribe) videoSubscriptions.add(uid + "/" + track); else videoSubscriptions.remove(uid + "/" + track);
        return OK;
    }

    public synchronized int muteRemoteAudioPlaying(String uid, boolean mute) {
        if (destroyed) return ERR_STATE;
        if (uid == null || uid.isEmpty()) return ERR_PARAM;
        if (mute) mutedRemote.add(uid); else mutedRemote.remove(uid);
        return OK;
    }

    // ---- callbacks ----

    private void deliver(Runnable action) {
        callbacks.post(() -> { synchronized (this) { if (destroyed) return; } action.run(); });
    }

    private void connection(AliRtcConnectionStatus status, AliRtcConnectionStatusChangeReason reason) {
        deliver(() -> {
            synchronized (this) { connection = status; }
            AliRtcEngineEventListener target = events;
            if (target != null) target.onConnectionStatusChange(status, reason);
        });
    }

    /** Moves each track's publish state toward what was asked for, once joined: on is 2 then 3, off is 1. */
    private void publishStates() {
        deliver(() -> {
            AliRtcPublishState audioOld, videoOld, audioNow, videoNow; String current;
            synchronized (this) {
                if (!joined) return;
                current = channel; audioOld = audioState; videoOld = videoState;
                audioNow = audioState = audioPublish ? AliRtcPublishState.AliRtcPublished : AliRtcPublishState.AliRtcPublishStopped;
                videoNow = videoState = videoPublish ? AliRtcPublishState.AliRtcPublished : AliRtcPublishState.AliRtcPublishStopped;
                long now = SystemClock.elapsedRealtime();
                if (audioNow != audioOld) { firstAudioSent = false; audioPublishedAt = now; }
                if (videoNow != videoOld) { firstVideoSent = false; videoPublishedAt = now; }
            }
            AliRtcEngineEventListener target = events;
            if (target == null) return;
            AliRtcPublishStateChangedReason reason = AliRtcPublishStateChangedReason.AliRtcPublishStateChangedByUser;
            if (audioNow != audioOld) {
                AliRtcPublishState from = audioOld;
                if (audioNow == AliRtcPublishState.AliRtcPublished) {
                    target.onAudioPublishStateChanged(AliRtcAudioTrack.AliRtcAudioTrackMic, from, AliRtcPublishState.AliRtcPublishStarting, elapsed(audioPublishedAt), current, reason);
                    from = AliRtcPublishState.AliRtcPublishStarting;
                }
                target.onAudioPublishStateChanged(AliRtcAudioTrack.AliRtcAudioTrackMic, from, audioNow, elapsed(audioPublishedAt), current, reason);
            }
            if (videoNow != videoOld) {
                AliRtcPublishState from = videoOld;
                if (videoNow == AliRtcPublishState.AliRtcPublished) {
                    target.onVideoPublishStateChanged(from, AliRtcPublishState.AliRtcPublishStarting, elapsed(videoPublishedAt), current, reason);
                    from = AliRtcPublishState.AliRtcPublishStarting;
                }
                target.onVideoPublishStateChanged(from, videoNow, elapsed(videoPublishedAt), current, reason);
            }
        });
    }

    /** Once a second while joined: counts what the published tracks sent and reports it. */
    private void stats() {
        AliRtcLocalAudioStats audio = new AliRtcLocalAudioStats();
        AliRtcLocalVideoStats video = new AliRtcLocalVideoStats();
        AliRtcStats link = new AliRtcStats();
        boolean firstAudio = false, firstVideo = false; String current;
        synchronized (this) {
            if (destroyed || !joined) return;
            long now = SystemClock.elapsedRealtime();
            double seconds = Math.max(1L, now - lastStats) / 1000d;
            lastStats = now; current = channel;
            boolean sendingAudio = audioState == AliRtcPublishState.AliRtcPublished && audioCapturing;
            audio.track = AliRtcAudioTrack.AliRtcAudioTrackMic;
            audio.sentBitrate = sendingAudio ? AUDIO_KBPS : 0;
            if (sendingAudio) {
                audioBytes += (long) (AUDIO_KBPS * 125 * seconds);
                audioPackets += Math.round(AUDIO_PACKETS_PER_SECOND * seconds);
                if (!firstAudioSent) firstAudio = firstAudioSent = true;
            }
            audio.sendBytes = audioBytes; audio.sentCount = (int) Math.min(Integer.MAX_VALUE, audioPackets);
            boolean camera = isCameraOn();
            int frames = camera ? (int) Math.round(cameraFps * seconds) : externalSource ? pushedFrames : 0;
            pushedFrames = 0;
            int fps = (int) Math.round(frames / seconds);
            boolean sendingVideo = videoState == AliRtcPublishState.AliRtcPublished && fps > 0;
            int width = encoder.dimensions == null ? frameWidth : encoder.dimensions.width;
            int height = encoder.dimensions == null ? frameHeight : encoder.dimensions.height;
            video.track = AliRtcVideoTrack.AliRtcVideoTrackCamera;
            video.captureFps = fps;
            video.captureWidth = fps == 0 ? 0 : camera ? width : frameWidth;
            video.captureHeight = fps == 0 ? 0 : camera ? height : frameHeight;
            video.encodeFps = video.sentFps = video.renderFps = sendingVideo ? fps : 0;
            video.encodeWidth = sendingVideo ? width : 0; video.encodeHeight = sendingVideo ? height : 0;
            video.sentBitrate = video.targetEncodeBitrate = video.actualEncodeBitrate = sendingVideo ? encoder.bitrate : 0;
            if (sendingVideo) {
                videoBytes += (long) (encoder.bitrate * 125L * seconds);
                if (!firstVideoSent) firstVideo = firstVideoSent = true;
            }
            video.videoSendBytes = videoBytes;
            link.sentKbitrate = audio.sentBitrate + video.sentBitrate;
            link.availableSendKbitrate = link.sentKbitrate;
            link.sentExpectedPkts = audioPackets;
        }
        AliRtcEngineNotify target = notify;
        if (target != null) {
            if (firstAudio) target.onFirstAudioPacketSent(current, AliRtcAudioTrack.AliRtcAudioTrackMic, elapsed(audioPublishedAt));
            if (firstVideo) target.onFirstVideoPacketSent(current, AliRtcVideoTrack.AliRtcVideoTrackCamera, elapsed(videoPublishedAt));
            target.onRtcLocalAudioStats(audio);
            target.onRtcLocalVideoStats(video);
            target.onAliRtcStats(link);
        }
        callbacks.postDelayed(statsTick, STATS_INTERVAL);
    }

    private static int elapsed(long since) { return (int) Math.max(0L, SystemClock.elapsedRealtime() - since); }

    // ---- types ----

    public enum AliRtcPublishState {
        AliRtcPublishIdle(0), AliRtcPublishStopped(1), AliRtcPublishStarting(2), AliRtcPublished(3);
        private final int value;
        AliRtcPublishState(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AliRtcPublishStateChangedReason {
        AliRtcPublishStateChangedByUser(0), AliRtcPublishStateChangedByBan(1);
        private final int value;
        AliRtcPublishStateChangedReason(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AliRtcSubscribeState { AliRtcStatsSubscribeIdle, AliRtcStatsNoSubscribe, AliRtcStatsSubscribing, AliRtcStatsSubscribed }

    public enum AliRtcConnectionStatus {
        AliRtcConnectionStatusInit(0), AliRtcConnectionStatusDisconnected(1), AliRtcConnectionStatusConnecting(2),
        AliRtcConnectionStatusConnected(3), AliRtcConnectionStatusFailed(4);
        private final int value;
        AliRtcConnectionStatus(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AliRtcConnectionStatusChangeReason {
        AliRtcConnectionChangedByJoin(0), AliRtcConnectionChangedByLeave(1);
        private final int value;
        AliRtcConnectionStatusChangeReason(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AliRtcAudioTrack {
        AliRtcAudioTrackNo(0), AliRtcAudioTrackMic(1), AliRtcAudioTrackBoth(3);
        private final int value;
        AliRtcAudioTrack(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AliRtcVideoTrack { AliRtcVideoTrackNo, AliRtcVideoTrackCamera, AliRtcVideoTrackScreen, AliRtcVideoTrackBoth }

    public enum AliRtcVideoFormat {
        AliRtcVideoFormatI420(0), AliRtcVideoFormatNV12(1), AliRtcVideoFormatNV21(2), AliRtcVideoFormatI422(3);
        private final int value;
        AliRtcVideoFormat(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AliRtcVideoCodecManufacturer {
        AliRtcVideoCodecManufacturerSoftware(0), AliRtcVideoCodecManufacturerHardware(1);
        private final int value;
        AliRtcVideoCodecManufacturer(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AliRtcVideoObserPosition {
        AliRtcPositionPostCapture(1), AliRtcPositionPreEncoder(2);
        private final int value;
        AliRtcVideoObserPosition(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AliRtcEngineLocalDeviceType {
        AliRtcEngineLocalDeviceTypeMicrophone(0), AliRtcEngineLocalDeviceTypeCamera(1);
        private final int value;
        AliRtcEngineLocalDeviceType(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AliRtcEngineLocalDeviceExceptionType {
        AliRtcEngineLocalDeviceExceptionOpenFailed(0), AliRtcEngineLocalDeviceExceptionInterrupted(1);
        private final int value;
        AliRtcEngineLocalDeviceExceptionType(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AliRtcCameraDirection { CAMERA_INVALID, CAMERA_REAR, CAMERA_FRONT }
    public enum AliRtcCaptureOutputPreference { ALIRTC_CAPTURER_OUTPUT_PREFERENCE_PERFORMANCE }
    public enum AliRTCSdkChannelProfile { AliRTCSdkInteractiveLive }
    public enum AliRTCSdkClientRole { AliRTCSdkInteractive }
    public enum AliRtcMuteLocalAudioMode { AliRtcMuteOnlyMicAudioMode }
    public enum AliRtcOrientationMode { AliRtcOrientationModePortrait }
    public enum AliRtcVideoEncoderOrientationMode { AliRtcVideoEncoderOrientationModeFixedPortrait }
    public enum AliRtcRenderMode { AliRtcRenderModeFill, AliRtcRenderModeClip }
    public enum AliRtcVideoCodecKindType { AliRtcVideoCodecKind_Encoder }
    public enum AliRtcUserOfflineReason { AliRtcUserOfflineQuit }
    public enum AliRtcVideoSourceType { AliRtcVideosourceCameraType }

    public interface AliRtcVideoObserver {
        int onGetObservedFramePosition();
        boolean onLocalVideoSample(AliRtcVideoSourceType source, AliRtcVideoSample sample);
        boolean onPreEncodeVideoSample(AliRtcVideoSourceType source, AliRtcVideoSample sample);
    }

    public static class AliRtcVideoCanvas { public View view; public AliRtcRenderMode renderMode; }

    public static class AliRtcVideoDimensions {
        public int width, height;
        public AliRtcVideoDimensions(int width, int height) { this.width = width; this.height = height; }
    }

    public static class AliRtcVideoEncoderConfiguration {
        public AliRtcVideoDimensions dimensions = new AliRtcVideoDimensions(720, 1280);
        public int frameRate = 15, bitrate = 1200, keyFrameInterval;
        public boolean forceStrictKeyFrameInterval;
        public AliRtcVideoEncoderOrientationMode orientationMode;
    }

    public static class AliEngineCameraCapturerConfiguration {
        public AliRtcCaptureOutputPreference preference;
        public int fps;
        public AliRtcCameraDirection cameraDirection;
    }

    public static class AliRtcRawDataFrame {
        public AliRtcVideoFormat format;
        public int width, height, videoFrameLength, rotation;
        public byte[] frame;
        public int[] lineSize;
        public long timestamp;
    }

    public static class AliRtcVideoSample {
        public AliRtcVideoFormat format;
        public byte[] data;
        public int width, height, strideY;
    }

    public static class AliRtcLocalAudioStats {
        public AliRtcAudioTrack track;
        public int sentBitrate, sentCount;
        public long sendBytes;
    }

    public static class AliRtcLocalVideoStats {
        public AliRtcVideoTrack track;
        public int sentBitrate, sentFps, targetEncodeBitrate, actualEncodeBitrate, rtt, captureFps, encodeFps;
        public int captureWidth, captureHeight, encodeWidth, encodeHeight, codeType, avgQp, renderFps;
        public long videoSendBytes;
    }

    public static class AliRtcStats {
        public long availableSendKbitrate, sentKbitrate, sentLossRate, sentLossPkts, sentExpectedPkts, lastmileDelay;
    }
}
