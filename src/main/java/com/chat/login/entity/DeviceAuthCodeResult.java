package com.chat.login.entity;

/** A device code was sent to the account's signed-in devices; it stays valid for expires_in seconds. */
public class DeviceAuthCodeResult {
    public long expires_in;
}
