/*
 * Wraps the account security endpoints in a single shared instance: account destroy, chat
 * password, logged devices and the blacklist. List calls map success to code 200 with an empty
 * message and failure to the server code and message with a null list. The other calls pass the
 * caller's listener straight to commonRequest.
 */
package com.chat.uikit.user.security;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.net.ICommonListener;
import com.chat.base.net.IRequestResultListener;
import com.chat.uikit.user.security.entity.LoggedDevice;
import com.chat.uikit.user.security.entity.UserBlackListEntity;

import java.util.List;


/** The account's security on the server: destroy, chat password, logged devices and the blacklist. */
public class SecurityModel extends WKBaseModel {
    private static final SecurityModel instance = new SecurityModel();

    private SecurityModel() {
    }

    public static SecurityModel getInstance() {
        return instance;
    }

    public interface IGetDevices {
        void onResult(int code, String msg, List<LoggedDevice> list);
    }

    public interface IGetBlackList {
        void onResult(int code, String msg, List<UserBlackListEntity> list);
    }

    /** Destroys the account; the server checks the login password. */
    public void accountDestroy(String uid, String pwd, ICommonListener listener) {
        JSONObject body = new JSONObject();
        body.put("uid", uid);
        body.put("password", pwd);
        commonRequest(service().accountDestroy(body), listener);
    }

    /**
     * The body carries both the new chat password and the login password under their snake_case
     * keys.
     */
    public void chatPwdSet(String chatPwd, String loginPwd, ICommonListener listener) {
        JSONObject body = new JSONObject();
        body.put("chat_pwd", chatPwd);
        body.put("login_pwd", loginPwd);
        commonRequest(service().chatPwdSet(body), listener);
    }

    public void getDevices(IGetDevices listener) {
        // On failure the list is null, so a caller reading it must check the code first.
        request(service().getDevices(), new IRequestResultListener<List<LoggedDevice>>() {
            @Override
            public void onSuccess(List<LoggedDevice> result) {
                listener.onResult(200, "", result);
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(code, msg, null);
            }
        });
    }

    /**
     * A device is removed by the id taken from the logged device list.
     */
    public void loggedDeviceDel(String deviceId, ICommonListener listener) {
        commonRequest(service().loggedDeviceDel(deviceId), listener);
    }

    public void getMineUserBlackList(IGetBlackList listener) {
        // The same mapping as getDevices: 200 and "" with the list, or the failure code and
        // message with null.
        request(service().getMineUserBlackList(), new IRequestResultListener<List<UserBlackListEntity>>() {
            @Override
            public void onSuccess(List<UserBlackListEntity> result) {
                listener.onResult(200, "", result);
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(code, msg, null);
            }
        });
    }

    /** Adds the user to the blacklist, or with add false removes them. */
    public void setBlackList(String uid, boolean add, ICommonListener listener) {
        // The flag picks between two endpoints, adding on true and removing on false; one listener
        // receives either result.
        commonRequest(add ? service().addBlackList(uid) : service().removeBlackList(uid), listener);
    }

    /**
     * A service is obtained from createService on each call rather than being kept in a field.
     */
    private SecurityService service() {
        return createService(SecurityService.class);
    }
}
