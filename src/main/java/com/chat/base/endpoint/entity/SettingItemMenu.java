package com.chat.base.endpoint.entity;

import android.app.Activity;
import android.view.View;

/** Hands a settings row to the module that fills it in. */
public class SettingItemMenu {
    public Activity activity;
    public View view;

    public SettingItemMenu(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }
}
