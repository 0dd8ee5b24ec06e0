/*
 * Persists, per logged-in user, the set of business app ids whose authorization was remembered, as
 * a JSON array string in shared preferences under a key prefixed by the uid. Each public call
 * reads the current uid from config, loads the set, changes it and writes it back only when it
 * actually changed; with no uid or an empty app id it does nothing or reports false.
 */
package com.chat.base.app;

import android.text.TextUtils;

import com.chat.base.config.WKConfig;
import com.chat.base.config.WKSharedPreferencesUtil;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public final class BusinessAuthorizationStore {

    private static final String GRANTS_KEY =
            "business_authorization_grants_v1";

    private BusinessAuthorizationStore() {
    }

    public static boolean isRemembered(String appId) {
        String uid = WKConfig.getInstance().getUid();
        return !TextUtils.isEmpty(uid)
                && !TextUtils.isEmpty(appId)
                && readForUid(uid).contains(appId);
    }

    public static void remember(String appId) {
        String uid = WKConfig.getInstance().getUid();
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(appId)) return;

        Set<String> grants = readForUid(uid);
        if (grants.add(appId)) {
            writeForUid(uid, grants);
        }
    }

    public static void forget(String appId) {
        String uid = WKConfig.getInstance().getUid();
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(appId)) return;

        Set<String> grants = readForUid(uid);
        if (grants.remove(appId)) {
            writeForUid(uid, grants);
        }
    }

    public static void clearForUid(String uid) {
        if (TextUtils.isEmpty(uid)) return;
        // Clearing writes an empty array rather than removing the key, and later reads of it yield
        // an empty set.
        writeForUid(uid, new LinkedHashSet<>());
    }

    private static Set<String> readForUid(String uid) {
        // Insertion order is kept, so the stored array lists ids in the order they were
        // remembered, and duplicate or empty entries in stored data are dropped on read.
        Set<String> grants = new LinkedHashSet<>();
        String raw = WKSharedPreferencesUtil.getInstance()
                .getSP(storageKey(uid));
        if (TextUtils.isEmpty(raw)) return grants;

        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                String appId = array.optString(i);
                if (!TextUtils.isEmpty(appId)) {
                    grants.add(appId);
                }
            }
        } catch (JSONException ignored) {
            // Stored text that is not a JSON array makes the constructor throw before any id is
            // added, so it is overwritten with an empty array and later reads don't fail again.
            writeForUid(uid, grants);
        }
        return grants;
    }

    private static void writeForUid(String uid, Set<String> grants) {
        JSONArray array = new JSONArray();
        for (String appId : grants) {
            array.put(appId);
        }
        WKSharedPreferencesUtil.getInstance().putSP(storageKey(uid), array.toString());
    }

    private static String storageKey(String uid) {
        return uid + "_" + GRANTS_KEY;
    }
}
