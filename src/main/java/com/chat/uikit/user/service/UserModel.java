/*
 * Wraps the UserService endpoints in callback methods for the current user's help center, invite
 * code, settings, real-name verification and passwords. Each public method builds a JSON body
 * where the endpoint takes one, then passes the Observable to result or common. These run it
 * through the base model's request and turn the outcome into a single listener call. Success
 * arrives as code 200 with an empty message; a failure carries its own code and message with null
 * data.
 */
package com.chat.uikit.user.service;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.net.ICommonListener;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;
import com.chat.uikit.enity.HelpArticleEntity;
import com.chat.uikit.enity.HelpQueryEntity;
import com.chat.uikit.enity.VercodeEntity;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;

/**
 * The current user's own data on the server: help center, invite code, settings, real-name verification, and
 * the login and pay passwords.
 */
public class UserModel extends WKBaseModel {
    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final UserModel instance = new UserModel();

    private UserModel() {
    }

    public static UserModel getInstance() {
        return instance;
    }

    /** An answer with its data; data is null when code is not 200. */
    public interface IResult<T> {
        void onResult(int code, String msg, T data);
    }

    public interface IMySetting {
        void onResult(UserInfoEntity.Setting setting);
    }

    /** Real-name status: 2 is verified; an account_type of "business" needs no personal verification. */
    public static class RealNameStatus {
        public int status;
        public String status_text;
        public String account_type;
        public String real_name;
    }

    public static class LoginPasswordStatus {
        public boolean has_password;
        public String masked_phone;
    }

    public void helpArticles(IResult<List<HelpArticleEntity>> listener) {
        result(service().helpArticles(), listener);
    }

    public void helpQuery(String question, IResult<HelpQueryEntity> listener) {
        JSONObject body = new JSONObject();
        body.put("question", question);
        result(service().helpQuery(body), listener);
    }

    public void invite(IResult<VercodeEntity> listener) {
        result(service().invite(), listener);
    }

    public void inviteAction(ICommonListener listener) {
        common(service().inviteAction(), listener);
    }

    public void getMySetting(IMySetting listener) {
        // Adapts IResult to IMySetting by keeping only the data. A failed request therefore
        // reaches the listener as a null setting, and its code and message are lost.
        result(service().getMySetting(), (code, msg, setting) -> listener.onResult(setting));
    }

    /**
     * The body holds one pair, e.g. key "x" with value 1 gives {"x":1}, so each call changes a
     * single setting.
     */
    public void updateUserSetting(String key, int value, ICommonListener listener) {
        JSONObject body = new JSONObject();
        body.put(key, value);
        common(service().updateUserSetting(body), listener);
    }

    public void getRealNameStatus(IResult<RealNameStatus> listener) {
        result(service().getRealNameStatus(), listener);
    }

    /**
     * The server answers with the updated RealNameStatus rather than a CommonResponse, so the
     * listener receives the new status directly.
     */
    public void submitRealName(String realName, String idNumber, String phone, IResult<RealNameStatus> listener) {
        JSONObject body = new JSONObject();
        body.put("real_name", realName);
        body.put("id_number", idNumber);
        body.put("phone", phone);
        result(service().submitRealName(body), listener);
    }

    public void getLoginPasswordStatus(IResult<LoginPasswordStatus> listener) {
        result(service().getLoginPasswordStatus(), listener);
    }

    /**
     * Changes a known password: the current one goes as "password" and the replacement as
     * "new_password".
     */
    public void updateLoginPassword(String password, String newPassword, ICommonListener listener) {
        JSONObject body = new JSONObject();
        body.put("password", password);
        body.put("new_password", newPassword);
        common(service().updateLoginPassword(body), listener);
    }

    /**
     * The SMS path runs in two calls: this one asks for a code, then setLoginPasswordBySms sends
     * that code with the new password.
     */
    public void sendSetLoginPasswordCode(ICommonListener listener) {
        common(service().sendSetLoginPasswordCode(), listener);
    }

    public void setLoginPasswordBySms(String code, String newPassword, ICommonListener listener) {
        JSONObject body = new JSONObject();
        body.put("code", code);
        body.put("new_password", newPassword);
        common(service().setLoginPasswordBySms(body), listener);
    }

    /**
     * A pay-password reset runs in three calls in order: sendPayPasswordCode, then
     * verifyPayPasswordCode with the SMS code, then resetPayPassword.
     */
    public void sendPayPasswordCode(ICommonListener listener) {
        common(service().sendPayPasswordCode(), listener);
    }

    public void verifyPayPasswordCode(String code, ICommonListener listener) {
        JSONObject body = new JSONObject();
        body.put("code", code);
        common(service().verifyPayPasswordCode(body), listener);
    }

    /** Sets the pay password; the server takes the code verified by verifyPayPasswordCode just before. */
    public void resetPayPassword(String pwd, ICommonListener listener) {
        JSONObject body = new JSONObject();
        body.put("pay_pwd", pwd);
        common(service().resetPayPassword(body), listener);
    }

    /**
     * Asks createService for the UserService on every call instead of holding it in a field.
     */
    private UserService service() {
        return createService(UserService.class);
    }

    /**
     * Bridges the base model's request to IResult: onSuccess becomes code 200 with an empty
     * message, and onFail keeps the failure's code and message with null data. Every public
     * request passes through here, directly or via common.
     */
    private <T> void result(Observable<T> observable, IResult<T> listener) {
        request(observable, new IRequestResultListener<T>() {
            @Override
            public void onSuccess(T result) {
                listener.onResult(200, "", result);
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(code, msg, null);
            }
        });
    }

    /**
     * For endpoints that answer with a CommonResponse: the response body is dropped and only code
     * and message reach the ICommonListener, so success arrives as (200, "").
     */
    private void common(Observable<CommonResponse> observable, ICommonListener listener) {
        result(observable, (code, msg, response) -> listener.onResult(code, msg));
    }
}
