/*
 * Builds the request bodies for the login, registration, password-reset, device-check and QR-login
 * routes of LoginService and turns each reply into a code-and-result callback. Requests go through
 * the base model's request helper; call() adds the step that stores a signed-in user, and common()
 * handles replies that carry only a message. Bodies made by withDevice() name this install by a
 * random id kept in shared preferences, so the server can tell a known device from a new one.
 */
package com.chat.login.service;

import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.WKBaseApplication;
import com.chat.base.base.WKBaseModel;
import com.chat.base.config.WKConfig;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.net.ICommonListener;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;
import com.chat.base.security.AccountSessionManager;
import com.chat.login.entity.DeviceAuthCodeResult;
import com.chat.login.entity.DeviceLoginQrResult;
import com.chat.login.entity.DeviceLoginQrStatus;
import com.chat.login.entity.LoginResult;

import java.util.UUID;

import io.reactivex.rxjava3.core.Observable;

/**
 * The login calls. A call that signs a user in stores the user, uid and tokens in WKConfig and
 * keeps the session in AccountSessionManager before its listener hears 200, so a later account
 * switch can come back to it without a sign-in.
 */
public class LoginModel extends WKBaseModel {
    /**
     * Shared-preferences key under which the device id is kept across launches.
     */
    private static final String DEVICE_ID = "wk_login_device_id";

    /**
     * The holder class is initialised on the first getInstance call, so the instance is made
     * lazily and once, with the JVM's class initialisation guarding concurrent first calls.
     */
    private static final class Holder {
        private static final LoginModel INSTANCE = new LoginModel();
    }

    public static LoginModel getInstance() {
        return Holder.INSTANCE;
    }

    /** Answers with code 200 and the result, or the server's code and message. */
    public interface ILoginListener<T> {
        void onResult(int code, String msg, T result);
    }

    /**
     * A service is created through the base model for each request; none is cached here.
     */
    private LoginService service() {
        return createService(LoginService.class);
    }

    /** A sign-in by username or phone; a result without token asks for the device check. */
    public void login(String username, String password, String zone, ILoginListener<LoginResult> listener) {
        JSONObject body = withDevice();
        body.put("username", username);
        body.put("password", password);
        body.put("zone", zone);
        // Passing true lets call() store the session when the reply has a token; a reply without
        // one is handed to the listener unsaved.
        call(service().login(body), true, listener);
    }

    public void registerCode(String zone, String phone, ICommonListener listener) {
        JSONObject body = new JSONObject();
        body.put("zone", zone);
        body.put("phone", phone);
        // Only zone and phone are sent, with no device block, as this call just asks for a code.
        common(service().registerCode(body), listener);
    }

    public void register(String zone, String phone, String code, String password, String inviteCode,
                         ILoginListener<UserInfoEntity> listener) {
        JSONObject body = withDevice();
        body.put("zone", zone);
        body.put("phone", phone);
        body.put("code", code);
        body.put("password", password);
        body.put("invite_code", inviteCode);
        // Passing true means a new account whose reply carries a token is signed in at once.
        call(service().register(body), true, listener);
    }

    public void resetCode(String zone, String phone, ICommonListener listener) {
        JSONObject body = new JSONObject();
        body.put("zone", zone);
        body.put("phone", phone);
        common(service().resetCode(body), listener);
    }

    public void resetPassword(String zone, String phone, String code, String pwd, ICommonListener listener) {
        JSONObject body = new JSONObject();
        body.put("zone", zone);
        body.put("phone", phone);
        body.put("code", code);
        body.put("pwd", pwd);
        common(service().resetPassword(body), listener);
    }

    public void requestDeviceAuthCode(String uid, ILoginListener<Long> listener) {
        JSONObject body = withDevice();
        body.put("uid", uid);
        // This goes around call(): the reply is reduced to its expires_in seconds, with 0 for a
        // null body and on failure.
        request(service().requestDeviceAuthCode(body), new IRequestResultListener<>() {
            @Override
            public void onSuccess(DeviceAuthCodeResult result) {
                listener.onResult(200, "", result == null ? 0L : result.expires_in);
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(code, msg, 0L);
            }
        });
    }

    public void verifyDeviceAuthCode(String uid, String code, ILoginListener<UserInfoEntity> listener) {
        JSONObject body = withDevice();
        body.put("uid", uid);
        body.put("code", code);
        // A verified code can return the signed-in user, so signsIn is true.
        call(service().verifyDeviceAuthCode(body), true, listener);
    }

    public void getDeviceLoginQr(String uid, ILoginListener<DeviceLoginQrResult> listener) {
        // Creating and polling a login QR signs nobody in here, so both pass false and the result
        // goes to the listener as is.
        call(service().deviceLoginQr(uid), false, listener);
    }

    public void getDeviceLoginQrStatus(String uuid, ILoginListener<DeviceLoginQrStatus> listener) {
        call(service().deviceLoginQrStatus(uuid), false, listener);
    }

    public void loginWithDeviceAuthCode(String authCode, ILoginListener<UserInfoEntity> listener) {
        // The auth code goes in the path and the device block in the body; a token in the reply
        // signs this device in.
        call(service().loginWithAuthCode(authCode, withDevice()), true, listener);
    }

    /** Sets the signed-in user's name, then keeps it in WKConfig and the saved session. */
    public void updateName(String name, ICommonListener listener) {
        JSONObject body = new JSONObject();
        body.put("name", name);
        common(service().updateName(body), (code, msg) -> {
            // Only on success are the cached user, the stored name and the saved session updated,
            // so a later switch back shows the new name.
            if (code == 200) {
                UserInfoEntity info = WKConfig.getInstance().getUserInfo();
                info.name = name;
                WKConfig.getInstance().saveUserInfo(info);
                WKConfig.getInstance().setUserName(name);
                AccountSessionManager.saveCurrent(WKBaseApplication.getInstance().getContext());
            }
            // Reached on success and failure alike, after storage, so a caller sees the name
            // already saved.
            listener.onResult(code, msg);
        });
    }

    /** Stores a signed-in user as the current session (as AccountSessionManager.restore does). */
    public static void saveLogin(UserInfoEntity info) {
        WKConfig config = WKConfig.getInstance();
        // The session is saved last, once every WKConfig field of the new user is set.
        config.saveUserInfo(info);
        config.setUid(info.uid);
        config.setToken(info.token);
        config.setImToken(info.im_token);
        config.setUserName(info.name);
        AccountSessionManager.saveCurrent(WKBaseApplication.getInstance().getContext());
    }

    private <T> void call(Observable<T> observable, boolean signsIn, ILoginListener<T> listener) {
        request(observable, new IRequestResultListener<>() {
            @Override
            public void onSuccess(T result) {
                // All three must hold: the call signs in, the result is a user (LoginResult is
                // one) and its token is non-empty; storing comes before the listener, so the
                // listener already finds the session saved.
                if (signsIn && result instanceof UserInfoEntity && !TextUtils.isEmpty(((UserInfoEntity) result).token)) {
                    saveLogin((UserInfoEntity) result);
                }
                listener.onResult(200, "", result);
            }

            @Override
            public void onFail(int code, String msg) {
                // Failure passes a null result, so listeners must check the code before reading
                // it.
                listener.onResult(code, msg, null);
            }
        });
    }

    private void common(Observable<CommonResponse> observable, ICommonListener listener) {
        request(observable, new IRequestResultListener<>() {
            @Override
            public void onSuccess(CommonResponse result) {
                // A null body still counts as success, with an empty message.
                listener.onResult(200, result == null ? "" : result.msg);
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(code, msg);
            }
        });
    }

    /** This install's device id: random, made once. */
    public static String getDeviceId() {
        WKSharedPreferencesUtil sp = WKSharedPreferencesUtil.getInstance();
        String id = sp.getSP(DEVICE_ID);
        // A missing or empty id is made once and stored; later calls return the stored one.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            sp.putSP(DEVICE_ID, id);
        }
        return id;
    }

    /** A body naming this device: its id, maker and model. */
    private static JSONObject withDevice() {
        JSONObject device = new JSONObject();
        // Shape: {"device": {device_id, device_name, device_model}}; callers add their own fields
        // to the outer body beside it.
        device.put("device_id", getDeviceId());
        device.put("device_name", Build.MANUFACTURER);
        device.put("device_model", Build.MODEL);
        JSONObject body = new JSONObject();
        body.put("device", device);
        return body;
    }
}
