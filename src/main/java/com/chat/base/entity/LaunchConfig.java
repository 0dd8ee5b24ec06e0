package com.chat.base.entity;

/** The launch image that MainActivity may show before routing. */
public class LaunchConfig {
    public String image_url;
    public int enabled;
    public int skippable;
    public int duration_ms;
}
