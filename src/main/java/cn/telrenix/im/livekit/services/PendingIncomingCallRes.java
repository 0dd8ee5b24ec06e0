package cn.telrenix.im.livekit.services;

/** Answer of LiveService.pendingIncomingCall; an empty room_name means no call is waiting. */
public class PendingIncomingCallRes {
    public String room_name;
    public int call_type;
    public int channel_type;
    public String from;
    public String channel_id;
    public long end_time;
}
