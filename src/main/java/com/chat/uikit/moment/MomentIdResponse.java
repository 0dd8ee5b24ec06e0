package com.chat.uikit.moment;

/** The id of a created moment or comment. */
public class MomentIdResponse {
    public long id;
}
