package com.chat.base.entity;

/** A third-party (H5) app as shown on the authorization dialog. */
public class AppInfo {
    public String app_id;
    public String app_name;
    public String app_logo;

    public String getApp_id() {
        return app_id;
    }

    public String getApp_name() {
        return app_name;
    }

    public String getApp_logo() {
        return app_logo;
    }
}
