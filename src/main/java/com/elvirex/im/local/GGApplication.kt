package com.elvirex.im.local

import android.app.Application
import com.chat.base.WKBaseApplication
import com.chat.base.config.WKSharedPreferencesUtil

/**
 * The app's Application, named by the manifest. The base module holds it from the first moment, so that
 * preferences work before the privacy agreement and MainActivity can hand these fields to init when the user
 * agrees. With the agreement already given, the services start here; else MainActivity starts them on agree.
 */
class GGApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        val base = WKBaseApplication.getInstance()
        base.application = this
        base.packageName = packageName
        if (!WKSharedPreferencesUtil.getInstance().getBoolean(AGREEMENT_KEY)) {
            base.init(packageName, this)
            initializeServices()
        }
    }

    /** Starts each module of the app; called once the privacy agreement is given. */
    fun initializeServices() {
    }

    companion object {
        const val AGREEMENT_KEY = "show_agreement_dialog_v2_20260906"
    }
}
