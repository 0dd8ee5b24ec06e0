package com.chat.login.entity;

/** A login QR for a new device: the text to draw and the id its status is polled by. */
public class DeviceLoginQrResult {
    public String qrcode;
    public String uuid;
}
