package com.chat.login.entity;

import com.chat.base.entity.UserInfoEntity;

/**
 * The answer to a sign-in: the user, or, for a device the account has not used, no token and
 * device_auth 1, and the new device must be confirmed first.
 */
public class LoginResult extends UserInfoEntity {
    public int device_auth;
}
