// Stand-in for the RTC SDK's engine event listener (the RTC SDK is not served here): the engine
// stand-in calls these; every method does nothing unless a subclass overrides it.
package com.alivc.rtc;

import com.alivc.rtc.AliRtcEngine.AliRtcAudioTrack;
import com.alivc.rtc.AliRtcEngine.AliRtcConnectionStatus;
import com.alivc.rtc.AliRtcEngine.AliRtcConnectionStatusChangeReason;
import com.alivc.rtc.AliRtcEngine.AliRtcEngineLocalDeviceExceptionType;
import com.alivc.rtc.AliRtcEngine.AliRtcEngineLocalDeviceType;
import com.alivc.rtc.AliRtcEngine.AliRtcPublishState;
import com.alivc.rtc.AliRtcEngine.AliRtcPublishStateChangedReason;
import com.alivc.rtc.AliRtcEngine.AliRtcSubscribeState;

/**
 * Each overload here, such as the four onAudioPublishStateChanged variants that differ by track
 * and reason, is a separate empty method, so a subclass sees an event only if it overrides the
 * exact signature the caller uses.
 */
public class AliRtcEngineEventListener {
    public void onJoinChannelResult(int result, String channel, int elapsed) {}
    public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {}
    public void OnLocalAudioStateChanged(int state) {}
    public void OnLocalDeviceException(AliRtcEngineLocalDeviceType device, AliRtcEngineLocalDeviceExceptionType exception, String message) {}
    public void onAudioPublishStateChanged(AliRtcPublishState old, AliRtcPublishState now, int elapsed, String channel) {}
    public void onAudioPublishStateChanged(AliRtcPublishState old, AliRtcPublishState now, int elapsed, String channel, AliRtcPublishStateChangedReason reason) {}
    public void onAudioPublishStateChanged(AliRtcAudioTrack track, AliRtcPublishState old, AliRtcPublishState now, int elapsed, String channel) {}
    public void onAudioPublishStateChanged(AliRtcAudioTrack track, AliRtcPublishState old, AliRtcPublishState now, int elapsed, String channel, AliRtcPublishStateChangedReason reason) {}
    public void onVideoPublishStateChanged(AliRtcPublishState old, AliRtcPublishState now, int elapsed, String channel) {}
    public void onVideoPublishStateChanged(AliRtcPublishState old, AliRtcPublishState now, int elapsed, String channel, AliRtcPublishStateChangedReason reason) {}
    public void onAudioSubscribeStateChanged(String userId, AliRtcSubscribeState old, AliRtcSubscribeState now, int elapsed, String channel) {}
    public void onAudioSubscribeStateChanged(String userId, AliRtcAudioTrack track, AliRtcSubscribeState old, AliRtcSubscribeState now, int elapsed, String channel) {}
    public void onVideoSubscribeStateChanged(String userId, AliRtcSubscribeState old, AliRtcSubscribeState now, int elapsed, String channel) {}
    public void onScreenShareSubscribeStateChanged(String userId, AliRtcSubscribeState old, AliRtcSubscribeState now, int elapsed, String channel) {}
    public void onOccurError(int error, String message) {}
    public void onConnectionLost() {}
    public void onConnectionRecovery() {}
    public void onConnectionStatusChange(AliRtcConnectionStatus status, AliRtcConnectionStatusChangeReason reason) {}
}
