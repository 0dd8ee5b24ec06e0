package com.chat.uikit.user.security.entity;

/** A user on the current user's blacklist. */
public class UserBlackListEntity {
    public String uid;
    public String name;
    public String username;
}
