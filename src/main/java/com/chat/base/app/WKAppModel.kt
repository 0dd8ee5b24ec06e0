/*
 * Fetches a third-party app's info by its id, and an auth code for that app. Each call goes
 * through WKBaseModel.request, so it runs off the main thread and reports exactly one outcome.
 * Both methods turn that outcome into a listener call with a code, a message and a result that may
 * be null. A failure carries the failure's code and message.
 */
package com.chat.base.app

import com.chat.base.base.WKBaseModel
import com.chat.base.entity.AppInfo
import com.chat.base.entity.AuthInfo
import com.chat.base.net.IRequestResultListener
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** The third-party (H5) apps: their public info, and an auth code for the logged-in user. */
class WKAppModel private constructor() : WKBaseModel() {

    /**
     * The paths are resolved against the shared Retrofit's base URL.
     */
    internal interface AppService {
        @GET("apps/{app_id}")
        fun appInfo(@Path("app_id") appId: String): Observable<AppInfo>

        /**
         * The app id goes as the app_id query parameter, not in the path.
         */
        @GET("openapi/authcode")
        fun authCode(@Query("app_id") appId: String): Observable<AuthInfo>
    }

    interface IAppInfo {
        fun onResult(code: Int, msg: String?, appInfo: AppInfo?)
    }

    interface IAuth {
        fun onResult(code: Int, msg: String?, authInfo: AuthInfo?)
    }

    companion object {
        /**
         * Built on first use, and Kotlin's default lazy makes that creation synchronized.
         */
        private val shared by lazy { WKAppModel() }

        fun getInstance(): WKAppModel = shared
    }

    fun getAppInfo(appId: String, listener: IAppInfo) {
        request(createService(AppService::class.java).appInfo(appId), object : IRequestResultListener<AppInfo> {
            // Success always reports 200 and an empty message, even when the parsed result is
            // null.
            override fun onSuccess(result: AppInfo?) = listener.onResult(200, "", result)
            override fun onFail(code: Int, msg: String?) = listener.onResult(code, msg, null)
        })
    }

    fun getAuthCode(appId: String, listener: IAuth) {
        request(createService(AppService::class.java).authCode(appId), object : IRequestResultListener<AuthInfo> {
            override fun onSuccess(result: AuthInfo?) = listener.onResult(200, "", result)
            override fun onFail(code: Int, msg: String?) = listener.onResult(code, msg, null)
        })
    }
}
