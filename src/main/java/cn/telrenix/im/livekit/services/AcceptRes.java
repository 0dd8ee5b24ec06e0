package cn.telrenix.im.livekit.services;

/** Answer of LiveService.videoCallingAccept: the callee's LiveKit token for the room. */
public class AcceptRes {
    public String token;
    public String roomName;
}
