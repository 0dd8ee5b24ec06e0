package cn.telrenix.im.livekit.services;

/** Answer of LiveService.createRoom: the room created on the server and this member's LiveKit token. */
public class CreateRoomRes {
    public String token;
    public String room_name;
}
