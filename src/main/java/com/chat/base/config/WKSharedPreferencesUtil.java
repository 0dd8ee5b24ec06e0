package com.chat.base.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.chat.base.WKBaseApplication;

/**
 * The app's key-value store, one SharedPreferences file for every module.
 */
public class WKSharedPreferencesUtil {
    private static final String NAME = "wk_preferences";

    private static final class Holder {
        private static final WKSharedPreferencesUtil INSTANCE = new WKSharedPreferencesUtil();
    }

    private WKSharedPreferencesUtil() {
    }

    public static WKSharedPreferencesUtil getInstance() {
        return Holder.INSTANCE;
    }

    private SharedPreferences sp() {
        return WKBaseApplication.getInstance().getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getSP(String key) {
        return getSP(key, "");
    }

    public String getSP(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public void putSP(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    /**
     * A flag that was never written reads true: the one-time prompts it guards (the privacy
     * agreement) show on a fresh install until they are answered.
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, true);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }
}
