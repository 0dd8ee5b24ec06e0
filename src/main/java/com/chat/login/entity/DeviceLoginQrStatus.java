package com.chat.login.entity;

/** The state of a login QR: waiting, scanned, expired or authed (then with the auth_code to log in with). */
public class DeviceLoginQrStatus {
    public String status;
    public String auth_code;
}
