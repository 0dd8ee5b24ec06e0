package com.chat.base.entity;

/** Call timing limits from the app config; a missing value leaves the client default. */
public class CallStabilityConfig {
    public Integer schema;
    public String revision;
    public Boolean enabled;
    public Integer connect_timeout_ms;
    public Integer reconnect_timeout_ms;
    public Integer audio_wait_ms;
    public Integer max_recoveries;
    public Integer peer_repair_timeout_ms;
}
