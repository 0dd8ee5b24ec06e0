package com.elvirex.im.local

import android.app.Application
import android.content.Intent
import android.text.TextUtils
import cn.telrenix.im.crystalgift.CrystalGiftApplication
import cn.telrenix.im.file.GGFileApplication
import cn.telrenix.im.livekit.GGVideoApplication
import com.chat.base.WKBaseApplication
import com.chat.base.config.WKConfig
import com.chat.base.config.WKNetworkPool
import com.chat.base.config.WKSharedPreferencesUtil
import com.chat.base.endpoint.EndpointManager
import com.chat.base.endpoint.entity.LoginMenu
import com.chat.base.utils.CrashLogReporter
import com.chat.login.WKLoginApplication
import com.chat.push.HonorPushRegistration
import com.chat.push.PushKeys
import com.chat.uikit.WKUIKitApplication
import com.chat.uikit.utils.PushNotificationHelper
import com.chat.video.WKVideoApplication
import com.elvirex.im.local.net.DisconnectLockActivity
import com.lorvevan.wukongim.WKIM
import com.lorvevan.wukongim.entity.WKConnectStatus

/**
 * The app's Application, named by the manifest. The base module holds it from the first moment, so that
 * preferences work before the privacy agreement and MainActivity can hand these fields to init when the user
 * agrees. With the agreement already given, the services start here; else MainActivity starts them on agree.
 */
class GGApplication : Application() {
    private var servicesStarted = false
    private var imConnectedOnce = false
    private var disconnectedAt = 0L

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
        if (servicesStarted) return
        servicesStarted = true
        WKLoginApplication.getInstance().init(this)
        WKUIKitApplication.getInstance().init(this)
        PushNotificationHelper.register(this)
        CrystalGiftApplication.getInstance().init(this)
        GGFileApplication.getInstance().init(this)
        GGVideoApplication.getInstance().init(this)
        WKVideoApplication.getInstance().init(this)
        // Vendor push: registers this device's token for a signed-in user, now and after each login.
        PushKeys.load(this)
        HonorPushRegistration.start(this)
        EndpointManager.getInstance().setMethod("honor_push", "login_menus") { LoginMenu { HonorPushRegistration.start(this) } }
        CrashLogReporter.install(this)
        CrashLogReporter.upload(this)
        EndpointManager.getInstance().setMethod("crash_logs", "login_menus") { LoginMenu { CrashLogReporter.upload(this) } }
        setupIM()
    }

    /**
     * The IM connection: the route comes from WKNetworkPool.selectIM (its default is the setting "wk.im.addr",
     * host:port), the connection starts for a signed-in user and after each login, and a drop shows
     * DisconnectLockActivity until "net_connected" closes it.
     */
    private fun setupIM() {
        val connection = WKIM.getInstance().connectionManager
        val address = System.getProperty("wk.im.addr", "im.chat.example:5100")
        val host = address.substringBeforeLast(':')
        val port = address.substringAfterLast(':').toInt()
        connection.addOnGetIMAddressListener { callback ->
            WKNetworkPool.get().selectIM(WKConfig.getInstance().uid, host, port) { node ->
                callback.onAddress(
                    when {
                        node == null -> ""
                        node.websocket() -> node.origin
                        else -> node.host + ":" + node.port
                    }
                )
            }
        }
        connection.addOnConnectionStatusListener("gg_application") { status, _ ->
            when (status) {
                WKConnectStatus.SUCCESS -> {
                    WKNetworkPool.get().imConnected()
                    imConnectedOnce = true
                    if (disconnectedAt > 0) {
                        disconnectedAt = 0
                        EndpointManager.getInstance().invoke("net_connected", null)
                    }
                }
                WKConnectStatus.FAIL -> {
                    WKNetworkPool.get().imDisconnected()
                    if (imConnectedOnce && disconnectedAt == 0L) {
                        disconnectedAt = System.currentTimeMillis()
                        startActivity(Intent(this, DisconnectLockActivity::class.java)
                            .putExtra("startTimeMillis", disconnectedAt)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }
        }
        EndpointManager.getInstance().setMethod("im_connect", "login_menus") { LoginMenu { connectIM() } }
        connectIM()
    }

    private fun connectIM() {
        val config = WKConfig.getInstance()
        if (TextUtils.isEmpty(config.token)) return
        imConnectedOnce = false
        WKIM.getInstance().init(this, config.uid, config.imToken)
        WKIM.getInstance().connectionManager.connection()
    }

    companion object {
        const val AGREEMENT_KEY = "show_agreement_dialog_v2_20260906"
    }
}
