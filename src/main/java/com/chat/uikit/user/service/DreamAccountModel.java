/*
 * Singleton wrapping two DreamAccountService calls: asset balances and login-password
 * verification. Each public method builds the service call and hands it to the inherited request.
 * It then turns that request's onSuccess or onFail callback into one onResult call on a small
 * listener interface, giving a code, a message and a payload.
 */
package com.chat.uikit.user.service;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;
import com.chat.uikit.enity.DreamAssetBalances;

public class DreamAccountModel extends WKBaseModel {

    private static final DreamAccountModel instance = new DreamAccountModel();

    private DreamAccountModel() {
    }

    public static DreamAccountModel getInstance() {
        return instance;
    }

    public interface IDreamAssetsListener {
        void onResult(int code, String msg, DreamAssetBalances assetBalances);
    }

    public void getDreamAssetBalances(IDreamAssetsListener listener) {
        request(createService(DreamAccountService.class).getDreamAssetBalances(), new IRequestResultListener<DreamAssetBalances>() {
            @Override
            public void onSuccess(DreamAssetBalances result) {
                // This success callback carries no server code, so 200 is reported with an empty
                // message alongside the balances.
                listener.onResult(200, "", result);
            }

            @Override
            public void onFail(int code, String msg) {
                // The code and message come from the request layer and the balances are null, so
                // listeners must check the code before reading them.
                listener.onResult(code, msg, null);
            }
        });
    }

    public interface IVerifyIdentityListener {
        void onResult(int code, String msg, String verificationToken);
    }

    public void verifyLoginPasswordForBiometric(String password, IVerifyIdentityListener listener) {
        // Delegates with verify mode 3, which is sent to the server as event_type.
        verifyIdentityWithPassword(password, 3, listener);
    }

    private void verifyIdentityWithPassword(String password, int verifyMode,
                                            IVerifyIdentityListener listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event_type", verifyMode);
        jsonObject.put("password", password);
        request(createService(DreamAccountService.class).verifyLoginPassword(jsonObject), new IRequestResultListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
                // Unlike the balances call, this forwards the response body's own status and msg.
                // A request that succeeds at the transport level can therefore still report a
                // non-success status to the listener.
                listener.onResult(result.status, result.msg, "验证令牌");
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(code, msg, "");
            }
        });
    }

}
