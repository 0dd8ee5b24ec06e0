package com.chat.uikit.user.security.entity;

/** A device the account has signed in on. */
public class LoggedDevice {
    public String device_id;
    public String device_name;
    public String device_model;
    public String last_login;
}
