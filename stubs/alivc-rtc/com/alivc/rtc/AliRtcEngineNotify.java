// Stand-in for the RTC SDK's notification listener (the RTC SDK is not served here): the engine
// stand-in calls these; every method does nothing unless a subclass overrides it.
package com.alivc.rtc;

import com.alivc.rtc.AliRtcEngine.AliRtcAudioTrack;
import com.alivc.rtc.AliRtcEngine.AliRtcLocalAudioStats;
import com.alivc.rtc.AliRtcEngine.AliRtcLocalVideoStats;
import com.alivc.rtc.AliRtcEngine.AliRtcStats;
import com.alivc.rtc.AliRtcEngine.AliRtcUserOfflineReason;
import com.alivc.rtc.AliRtcEngine.AliRtcVideoTrack;

public class AliRtcEngineNotify {
    public void onFirstAudioPacketSent(String channel, int elapsed) {}
    public void onFirstAudioPacketSent(String channel, AliRtcAudioTrack track, int elapsed) {}
    public void onFirstVideoPacketSent(String channel, AliRtcVideoTrack track, int elapsed) {}
    public void onRtcLocalAudioStats(AliRtcLocalAudioStats stats) {}
    public void onRtcLocalVideoStats(AliRtcLocalVideoStats stats) {}
    public void onAliRtcStats(AliRtcStats stats) {}
    public void onRemoteUserOnLineNotify(String userId, int elapsed) {}
    public void onRemoteUserOffLineNotify(String userId, AliRtcUserOfflineReason reason) {}
    public void onRemoteTrackAvailableNotify(String userId, AliRtcAudioTrack audio, AliRtcVideoTrack video) {}
    public void onAuthInfoWillExpire() {}
    public void onAuthInfoExpired() {}
    public void onBye(int reason) {}
    public void onAudioFocusChange(int focus) {}
}
