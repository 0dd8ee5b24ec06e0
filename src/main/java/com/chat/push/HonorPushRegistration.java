/*
 * Registers this device for Honor push and passes the resulting token to PushModel, but only for
 * the user session that is logged in right now. start checks the device, the app ID, the session
 * and SDK support, then records the uid/token pair, bumps the generation counter and asks the SDK
 * for a token. The asynchronous callback checks the generation and the session again before it
 * registers anything. tokenChanged requests a token again under the stored owner, and cancel bumps
 * the generation and clears the pair, so any callback still in flight is dropped and the next
 * start registers again. All of this shared state is guarded by the class monitor.
 */
package com.chat.push;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.chat.base.config.WKConfig;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.push.service.PushModel;
import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;

public final class HonorPushRegistration {

    /**
     * Holds the uid and token of the session whose registration is in flight or done; empty
     * strings mean there is none.
     */
    private static String owner = "";
    private static String authorization = "";
    // Incremented on every new request or cancel so stale callbacks can be ignored
    private static long generation;

    private HonorPushRegistration() {
    }

    static boolean isHonor() {
        return "honor".equalsIgnoreCase(Build.MANUFACTURER)
                || "honor".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * True only when both values are non-empty, both match the current WKConfig session and the
     * stored agreement-dialog flag is false; callbacks use it to drop results for a user who has
     * logged out or switched.
     */
    static boolean allowed(String uid, String token) {
        return !TextUtils.isEmpty(uid)
                && !TextUtils.isEmpty(token)
                && TextUtils.equals(uid, WKConfig.getInstance().getUid())
                && TextUtils.equals(token, WKConfig.getInstance().getToken())
                && !WKSharedPreferencesUtil.getInstance().getBoolean("show_agreement_dialog_v2_20260906");
    }

    /**
     * A false result means Honor push cannot be used here (not an Honor device, no app ID, or no
     * SDK support). A true result means Honor handles push, even when it skipped the work because
     * the session is not yet allowed or is already registered.
     */
    public static synchronized boolean start(Context context) {
        if (!isHonor() || TextUtils.isEmpty(PushKeys.honorAppID)) {
            return false;
        }
        String uid = WKConfig.getInstance().getUid();
        String token = WKConfig.getInstance().getToken();
        if (!allowed(uid, token)) {
            return true;
        }
        HonorPushClient client = HonorPushClient.getInstance();
        if (!client.checkSupportHonorPush(context)) {
            return false;
        }
        // Already registered for this user and session
        if (TextUtils.equals(owner, uid) && TextUtils.equals(authorization, token)) {
            return true;
        }
        owner = uid;
        authorization = token;
        // For example, if generation is 3, this request gets ID 4; if cancel runs before the
        // callback, generation becomes 5 and the callback is ignored.
        long requestId = ++generation;
        client.init(context.getApplicationContext(), false);
        request(context.getApplicationContext(), requestId, uid, token);
        return true;
    }

    private static void request(Context context, long requestId, String uid, String token) {
        HonorPushClient.getInstance().getPushToken(new HonorPushCallback<String>() {
            @Override
            public void onSuccess(String value) {
                synchronized (HonorPushRegistration.class) {
                    // Drops the token if a newer start or cancel has superseded this request, or
                    // if the session has changed in the meantime.
                    if (requestId != generation || !allowed(uid, token) || TextUtils.isEmpty(value)) {
                        return;
                    }
                    PushModel.getInstance().registerDeviceToken(value, context.getPackageName(), "app-honor");
                }
            }

            @Override
            public void onFailure(int errorCode, String errorString) {
                synchronized (HonorPushRegistration.class) {
                    // Allow a later start() to retry
                    if (requestId == generation) {
                        owner = "";
                        authorization = "";
                    }
                }
                Log.w("VendorPush", "Honor token failed code=" + errorCode);
            }
        });
    }

    public static synchronized void tokenChanged(Context context) {
        if (isHonor() && !TextUtils.isEmpty(PushKeys.honorAppID) && allowed(owner, authorization)) {
            // Reuses the current generation so that a later start or cancel still invalidates this
            // request; when no owner is stored, allowed rejects the empty values and nothing is
            // requested.
            request(context.getApplicationContext(), generation, owner, authorization);
        }
    }

    public static synchronized void cancel() {
        generation++;
        owner = "";
        authorization = "";
    }
}
