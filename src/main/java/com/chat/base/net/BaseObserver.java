/*
 * Base RxJava observer that sends each item to onSuccess and filters errors before they reach
 * onFail. If a 403's error-body code passes AccountStatusGate.terminalError, the error path ends
 * there. It forces a logout and clears business authorization only when the failed request's token
 * matches the current session. Other errors go through ResponseExceptionHandle, and 401s are
 * judged against the current session. Everything left reaches onFail, with empty message and error
 * JSON replaced by "".
 */
package com.chat.base.net;

import android.text.TextUtils;

import com.chat.base.app.BusinessAuthorizationStore;
import com.chat.base.config.AccountStatusGate;
import com.chat.base.config.SessionInvalidationPolicy;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import org.json.JSONObject;

import retrofit2.HttpException;
import retrofit2.Response;

public abstract class BaseObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof HttpException && ((HttpException) e).code() == 403) {
            try {
                Response<?> response = ((HttpException) e).response();
                String code = response != null && response.errorBody() != null
                        ? new JSONObject(response.errorBody().string()).optString("code")
                        : "";
                if (AccountStatusGate.terminalError(403, code)) {
                    String authorizationToken = requestToken(e);
                    if (SessionInvalidationPolicy.matchesCurrentSession(authorizationToken,
                            WKConfig.getInstance().getToken())) {
                        BusinessAuthorizationStore.clearForUid(WKConfig.getInstance().getUid());
                        EndpointManager.getInstance().invoke("wk_force_logout", authorizationToken);
                    }
                    // Returns even when the token does not match, so a terminal 403 from another
                    // session never reaches onFail.
                    return;
                }
            } catch (Exception ignored) {}
        }
        ResponseThrowable responseThrowable = ResponseExceptionHandle.getInstance().handleException(e);
        // When handleException returns null, onFail is not called at all.
        if (responseThrowable != null) {
            if (responseThrowable.getCode() == 401) {
                // While a logout is in progress, 401s are swallowed without calling onFail.
                if (WKConfig.getInstance().isLoggingOut()) { return; }
                String authorizationToken = requestToken(e);
                SessionInvalidationPolicy.Decision decision = SessionInvalidationPolicy.classify(
                        authorizationToken, WKConfig.getInstance().getToken());
                if (decision == SessionInvalidationPolicy.Decision.CURRENT_SESSION) {
                    EndpointManager.getInstance().invoke("wk_force_logout", authorizationToken);
                    return;
                }
                // Any other 401 decision still falls through to onFail.
                if (decision == SessionInvalidationPolicy.Decision.STALE_SESSION) { return; }
            }
            String message = responseThrowable.getMessage();
            String errStr = responseThrowable.getErrJson();
            if (TextUtils.isEmpty(message)) {
                message = "";
            }
            if (TextUtils.isEmpty(errStr)) {
                errStr = "";
            }
            onFail(responseThrowable.getCode(), message, errStr);
        }
    }

    /**
     * Reads the "token" header of the request that produced the response. It returns "" for
     * non-HTTP errors or when the request or header is missing, so callers never get null.
     */
    private String requestToken(Throwable error) {
        if (!(error instanceof HttpException)) { return ""; }
        Response<?> response = ((HttpException) error).response();
        if (response == null || response.raw() == null || response.raw().request() == null) { return ""; }
        String token = response.raw().request().header("token");
        return token == null ? "" : token;
    }

    @Override
    public void onComplete() {

    }

    protected abstract void onSuccess(T data);

    protected abstract void onFail(int code, String msg, String errJson);
}
