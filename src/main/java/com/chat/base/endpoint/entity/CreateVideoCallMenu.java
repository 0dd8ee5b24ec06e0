/*
 * Has no constructor, so callers fill the public fields directly. Any field left unset stays null,
 * or 0 for the numeric ones.
 */
package com.chat.base.endpoint.entity;

import com.lorvevan.wukongim.entity.WKChannel;

import java.util.List;

/** Handed to "create_video_call" and "invite_group_voice_members". */
public class CreateVideoCallMenu {
    public String channelID;
    public byte channelType;
    public int callType;
    public String roomName;
    public List<WKChannel> WKChannels;
    public Runnable onSuccess;
    public Runnable onFailure;
}
