package com.chat.base.config;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.chat.base.entity.AccountRecordItem;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.entity.WKAPPConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The logged-in session: uid, tokens and user info, kept in WKSharedPreferencesUtil. Every change
 * of uid or token starts a new session generation and tells the business session listeners, so
 * work begun under the old session can drop its result.
 */
public class WKConfig {
    private static final String UID = "wk_uid";
    private static final String TOKEN = "wk_token";
    private static final String IM_TOKEN = "wk_im_token";
    private static final String USER_NAME = "wk_user_name";
    private static final String USER_INFO = "wk_user_info";
    private static final String APP_CONFIG = "wk_app_config";
    private static final String WEB_SESSION = "wk_business_web_session";
    private static final String LOGIN_HISTORY = "wk_login_history_accounts";

    private static final class Holder {
        private static final WKConfig INSTANCE = new WKConfig();
    }

    private final List<Runnable> businessSessionListeners = new CopyOnWriteArrayList<>();
    private volatile long sessionGeneration;
    private volatile boolean loggingOut;
    private UserInfoEntity userInfo;
    private WKAPPConfig appConfig;

    private WKConfig() {
    }

    public static WKConfig getInstance() {
        return Holder.INSTANCE;
    }

    private static WKSharedPreferencesUtil sp() {
        return WKSharedPreferencesUtil.getInstance();
    }

    public String getUid() {
        return sp().getSP(UID);
    }

    public void setUid(String uid) {
        if (!Objects.equals(getUid(), uid)) {
            sp().putSP(UID, uid);
            sessionChanged();
        }
    }

    public String getToken() {
        return sp().getSP(TOKEN);
    }

    /** A new non-empty token opens a new session, which also ends a logout in progress. */
    public void setToken(String token) {
        if (!TextUtils.isEmpty(token)) loggingOut = false;
        if (!Objects.equals(getToken(), token)) {
            sp().putSP(TOKEN, token);
            sp().putSP(WEB_SESSION, TextUtils.isEmpty(token) ? "" : UUID.randomUUID().toString());
            sessionChanged();
        }
    }

    public String getImToken() {
        return sp().getSP(IM_TOKEN);
    }

    public void setImToken(String imToken) {
        sp().putSP(IM_TOKEN, imToken);
    }

    public void setUserName(String userName) {
        sp().putSP(USER_NAME, userName);
    }

    /** Never null: before a login it is an empty entity. */
    public synchronized UserInfoEntity getUserInfo() {
        if (userInfo == null) {
            String json = sp().getSP(USER_INFO);
            userInfo = TextUtils.isEmpty(json) ? null : JSON.parseObject(json, UserInfoEntity.class);
            if (userInfo == null) userInfo = new UserInfoEntity();
        }
        return userInfo;
    }

    /** Saves the user and keeps its account in the login history, newest first. */
    public synchronized void saveUserInfo(UserInfoEntity info) {
        userInfo = info == null ? new UserInfoEntity() : info;
        sp().putSP(USER_INFO, JSON.toJSONString(userInfo));
        if (info != null && !TextUtils.isEmpty(info.uid)) {
            List<AccountRecordItem> history = getLoginHistoryAccount();
            history.removeIf(item -> info.uid.equals(item.uid));
            history.add(0, new AccountRecordItem(info.uid, info.username, info.short_no, "",
                    info.name, info.zone, 2));
            sp().putSP(LOGIN_HISTORY, JSON.toJSONString(history));
        }
    }

    public void updateUserChatPwd(String chatPwd) {
        UserInfoEntity info = getUserInfo();
        info.chat_pwd = chatPwd;
        saveUserInfo(info);
    }

    public List<AccountRecordItem> getLoginHistoryAccount() {
        String json = sp().getSP(LOGIN_HISTORY);
        List<AccountRecordItem> list = TextUtils.isEmpty(json) ? null : JSON.parseArray(json, AccountRecordItem.class);
        return list == null ? new ArrayList<>() : list;
    }

    /** Never null: before the first answer of common/appconfig it has no values. */
    public synchronized WKAPPConfig getAppConfig() {
        if (appConfig == null) {
            String json = sp().getSP(APP_CONFIG);
            appConfig = TextUtils.isEmpty(json) ? null : JSON.parseObject(json, WKAPPConfig.class);
            if (appConfig == null) appConfig = new WKAPPConfig();
        }
        return appConfig;
    }

    public synchronized void saveAppConfig(WKAPPConfig config) {
        appConfig = config;
        sp().putSP(APP_CONFIG, JSON.toJSONString(config));
    }

    /** Identifies the login session to business web pages; it changes with every new token. */
    public String getBusinessWebSession() {
        return sp().getSP(WEB_SESSION);
    }

    public long getSessionGeneration() {
        return sessionGeneration;
    }

    public boolean isLoggingOut() {
        return loggingOut;
    }

    public void addBusinessSessionListener(Runnable listener) {
        if (listener != null && !businessSessionListeners.contains(listener)) businessSessionListeners.add(listener);
    }

    public void removeBusinessSessionListener(Runnable listener) {
        businessSessionListeners.remove(listener);
    }

    /**
     * Ends the session: marks the logout, which holds until the next token is set, and clears the
     * uid, tokens and user info. The login history stays.
     */
    public void clearSession() {
        loggingOut = true;
        setToken("");
        setImToken("");
        setUid("");
        setUserName("");
        saveUserInfo(null);
    }

    private void sessionChanged() {
        synchronized (this) {
            sessionGeneration++;
        }
        for (Runnable listener : businessSessionListeners) listener.run();
    }
}
