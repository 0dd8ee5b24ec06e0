/*
 * Keeps one encrypted snapshot per account of the signed-in user's profile and tokens, and can
 * load a snapshot back into the app-wide config. saveCurrent reads the user and tokens from
 * WKConfig, turns them into JSON with Gson, and encrypts the JSON with AES-GCM under one key in
 * the Android Keystore. It stores the ciphertext and IV as two Base64 strings keyed by uid.
 * restore reverses that path and pushes the fields back into WKConfig, hasSession checks that both
 * strings exist, and clear removes them. Every public method is synchronized on the class, so
 * their preference reads and writes don't interleave within the process.
 */
package com.chat.base.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.chat.base.config.WKConfig;
import com.chat.base.entity.UserInfoEntity;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class AccountSessionManager {

    private static final String TAG = "AccountSessionManager";
    private static final String PREFS = "lianyu_account_sessions";
    /**
     * Both prefixes are joined with the uid, so uid "42" is stored under "session_42" and "iv_42".
     */
    private static final String SESSION_PREFIX = "session_";
    private static final String IV_PREFIX = "iv_";
    /**
     * One AES key under this alias encrypts the snapshots of every account.
     */
    private static final String KEY_ALIAS = "lianyu_account_sessions_key";

    private AccountSessionManager() {
    }

    public static synchronized boolean saveCurrent(Context context) {
        UserInfoEntity userInfo = WKConfig.getInstance().getUserInfo();
        // Without a user, a uid and a token, nothing is written and the caller gets false.
        if (userInfo == null || TextUtils.isEmpty(userInfo.uid) || TextUtils.isEmpty(WKConfig.getInstance().getToken())) {
            return false;
        }
        // The token fields are set on the entity before serializing so the JSON blob carries them
        // and restore can put them back.
        userInfo.token = WKConfig.getInstance().getToken();
        userInfo.im_token = WKConfig.getInstance().getImToken();
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Init without parameters lets the provider pick a fresh IV; getIV() below reads it
            // back because restore cannot decrypt without it.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] encrypted = cipher.doFinal(new Gson().toJson(userInfo).getBytes(StandardCharsets.UTF_8));
            // apply() writes in the background, so true means the write was queued, not that it
            // reached disk.
            prefs(context).edit()
                    .putString(SESSION_PREFIX + userInfo.uid, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putString(IV_PREFIX + userInfo.uid, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .apply();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "save session failed", e);
            return false;
        }
    }

    public static synchronized boolean hasSession(Context context, String uid) {
        if (TextUtils.isEmpty(uid)) {
            return false;
        }
        SharedPreferences preferences = prefs(context);
        // A session counts only when both the ciphertext and its IV are non-empty.
        return !TextUtils.isEmpty(preferences.getString(SESSION_PREFIX + uid, "")) &&
                !TextUtils.isEmpty(preferences.getString(IV_PREFIX + uid, ""));
    }

    public static synchronized boolean restore(Context context, String uid) {
        if (!hasSession(context, uid)) {
            return false;
        }
        SharedPreferences preferences = prefs(context);
        try {
            byte[] encrypted = Base64.decode(preferences.getString(SESSION_PREFIX + uid, ""), Base64.NO_WRAP);
            byte[] iv = Base64.decode(preferences.getString(IV_PREFIX + uid, ""), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // GCM decryption needs the exact IV saved with this entry; a wrong key, IV or altered
            // ciphertext makes doFinal throw, which ends in the catch below.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
            String json = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
            UserInfoEntity userInfo = new Gson().fromJson(json, UserInfoEntity.class);
            // A blob whose uid differs from the key it was stored under, or that has no token, is
            // deleted so hasSession reports false from then on.
            if (userInfo == null || !uid.equals(userInfo.uid) || TextUtils.isEmpty(userInfo.token)) {
                clear(context, uid);
                return false;
            }
            WKConfig config = WKConfig.getInstance();
            config.saveUserInfo(userInfo);
            config.setUid(userInfo.uid);
            config.setToken(userInfo.token);
            // An empty IM token falls back to the main token: token "abc" with im_token "" sets
            // the IM token to "abc".
            config.setImToken(TextUtils.isEmpty(userInfo.im_token) ? userInfo.token : userInfo.im_token);
            config.setUserName(userInfo.name);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "restore session failed", e);
            // Any failure, including a key that can no longer decrypt, deletes the entry so the
            // same broken session is not retried.
            clear(context, uid);
            return false;
        }
    }

    public static synchronized void clear(Context context, String uid) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        prefs(context).edit()
                .remove(SESSION_PREFIX + uid)
                .remove(IV_PREFIX + uid)
                .apply();
    }

    /**
     * saveCurrent and restore both get the key here; it is created on first use with GCM and no
     * padding, the mode the ciphers above request.
     */
    private static SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with a null parameter, before aliases can be
        // looked up.
        keyStore.load(null);
        SecretKey secretKey = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        if (secretKey != null) {
            return secretKey;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build();
        keyGenerator.init(spec);
        return keyGenerator.generateKey();
    }

    private static SharedPreferences prefs(Context context) {
        // The application context is used so the preferences lookup does not depend on whichever
        // Activity was passed in.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
