package com.lorvevan.wukongim.entity;

import org.json.JSONObject;

/** A server command: its key and its JSON parameters (never null, empty when none came). */
public class WKCMD {
    public final String cmdKey;
    public final JSONObject paramJsonObject;

    public WKCMD(String cmdKey, JSONObject paramJsonObject) {
        this.cmdKey = cmdKey;
        this.paramJsonObject = paramJsonObject == null ? new JSONObject() : paramJsonObject;
    }
}
