package com.chat.base.base;

import com.chat.base.net.BaseObserver;
import com.chat.base.net.ICommonListener;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.RetrofitUtils;
import com.chat.base.net.entity.CommonResponse;

import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Base of the API models: services on the shared Retrofit, and requests that run on the io
 * scheduler and answer on the main thread through BaseObserver, so its 401/403 session rules apply
 * to every call.
 */
public class WKBaseModel {

    protected <S> S createService(Class<S> service) {
        return RetrofitUtils.getInstance().getRetrofit().create(service);
    }

    protected <T> void request(Observable<T> observable, IRequestResultListener<T> listener) {
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<T>() {
            // The listener hears exactly one outcome.
            private final AtomicBoolean finished = new AtomicBoolean();

            @Override
            protected void onSuccess(T result) {
                if (finished.compareAndSet(false, true)) listener.onSuccess(result);
            }

            @Override
            protected void onFail(int code, String msg, String errJson) {
                if (finished.compareAndSet(false, true)) listener.onFail(code, msg);
            }

            @Override
            public void onComplete() {
                // Completion without a result is a failure.
                onFail(-1, "没有收到请求结果，请重试", "");
            }
        });
    }

    /** A request whose answer is only its outcome: 200 and "" on success, else the failure's code and message. */
    protected void commonRequest(Observable<CommonResponse> observable, ICommonListener listener) {
        request(observable, new IRequestResultListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
                listener.onResult(200, "");
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(code, msg);
            }
        });
    }
}
