package com.chat.base.endpoint.entity;

/** What the chat may offer on a message type, answered by "msg_config" + type. */
public class MsgConfig {
    public boolean isShowHeadPortrait;
    public boolean isCanShowReaction = true;
    public boolean isCanCollection;

    public MsgConfig(boolean isShowHeadPortrait) {
        this.isShowHeadPortrait = isShowHeadPortrait;
    }
}
