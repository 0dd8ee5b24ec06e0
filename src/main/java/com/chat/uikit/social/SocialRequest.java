/*
 * Runs a Retrofit Observable on a worker scheduler and reports its outcome to the listener on the
 * caller scheduler. The wrapping observer's finished flag lets the listener get at most one
 * callback, whichever path arrives first. onError stores the HTTP status so that the later failure
 * reports it, and a completion with no result is turned into a failure with code -1.
 */
package com.chat.uikit.social;

import com.chat.base.net.BaseObserver;
import com.chat.base.net.IRequestResultListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.HttpException;

public final class SocialRequest {
    private SocialRequest() {}

    public static <T> void request(Observable<T> observable, IRequestResultListener<T> listener) {
        // Network work runs on the IO pool and callbacks arrive on the Android main thread.
        request(observable, Schedulers.io(), AndroidSchedulers.mainThread(), listener);
    }

    /**
     * Package-private overload whose schedulers can be swapped.
     */
    static <T> void request(Observable<T> observable, Scheduler worker, Scheduler caller,
                            IRequestResultListener<T> listener) {
        observable.subscribeOn(worker).observeOn(caller).subscribe(new BaseObserver<T>() {
            private final AtomicBoolean finished = new AtomicBoolean();
            // Stays null until onError stores a status.
            private Integer status;

            @Override
            protected void onSuccess(T result) {
                if (finished.compareAndSet(false, true)) listener.onSuccess(result);
            }

            @Override
            protected void onFail(int code, String message, String error) {
                // A status stored by onError takes precedence over the code that the base observer
                // passes.
                int failingStatus = status == null ? code : status;
                if (finished.compareAndSet(false, true)) listener.onFail(failingStatus, message);
            }

            @Override
            public void onComplete() {
                // After a success, the finished flag makes this a no-op; without one, the caller
                // still gets a failure instead of silence.
                onFail(-1, "没有收到请求结果，请重试", "");
            }

            @Override
            public void onError(Throwable e) {
                if (finished.get()) return;
                status = e instanceof HttpException
                        ? ((HttpException) e).code() : -1;
                // Base handling runs with its runtime exceptions swallowed, and finally still
                // reports the stored status; if the base already reported, the flag blocks a
                // second callback.
                try { super.onError(e); }
                catch (RuntimeException ignore) {}
                finally { onFail(status, "请求未完成，请重试", ""); }
            }
        });
    }
}
