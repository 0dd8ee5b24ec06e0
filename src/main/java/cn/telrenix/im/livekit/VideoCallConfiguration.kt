/*
 * Builds the LiveKit room options for video calls, setting capture and publish defaults for audio
 * and video in one place.
 */
package cn.telrenix.im.livekit

import io.livekit.android.RoomOptions
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.VideoPreset169

/**
 * Audio capture turns on every listed processing switch. Published audio is capped at 20 kbps with
 * DTX, so silence sends little. Video is captured and encoded at the 720p 16:9 preset.
 */
object VideoCallConfiguration {
    /** Video calls: 720p 16:9 from the front camera, audio as the voice calls publish it. */
    fun roomOptions(): RoomOptions = RoomOptions(
        audioTrackCaptureDefaults = LocalAudioTrackOptions(
            noiseSuppression = true,
            echoCancellation = true,
            autoGainControl = true,
            highPassFilter = true,
            typingNoiseDetection = true,
        ),
        videoTrackCaptureDefaults = LocalVideoTrackOptions(
            deviceId = "",
            position = CameraPosition.FRONT,
            captureParams = VideoPreset169.H720.capture,
        ),
        audioTrackPublishDefaults = AudioTrackPublishDefaults(audioBitrate = 20_000, dtx = true),
        videoTrackPublishDefaults = VideoTrackPublishDefaults(videoEncoding = VideoPreset169.H720.encoding),
    )
}
