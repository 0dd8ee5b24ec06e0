/*
 * Runs the app's launch screen and routes the user to the right first screen. Once the user
 * agreement has been accepted, it fetches a launch configuration and preloads its image with
 * Glide. Two delayed callbacks on the decor view, at 900 ms and 2500 ms, each ask
 * `resolveLaunchFlow` to decide between a full-screen launch image and going straight on. Every
 * path ends in `initView`, which either shows the agreement dialog or picks login, profile
 * completion or the main tabs. The boolean fields are shared state between the async image load,
 * the timers and the skip button, so that the decision and navigation each happen once.
 */
package com.elvirex.im.local

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.chat.base.WKBaseApplication
import com.chat.base.act.WKWebViewActivity
import com.chat.base.common.WKCommonModel
import com.chat.base.config.WKConfig
import com.chat.base.config.WKSharedPreferencesUtil
import com.chat.base.entity.LaunchConfig
import com.chat.base.ui.components.AlertDialog
import com.chat.base.ui.components.NormalClickableContent
import com.chat.base.ui.components.NormalClickableSpan
import com.chat.base.utils.AndroidUtilities
import com.chat.base.utils.language.WKMultiLanguageUtil
import com.chat.login.ui.PerfectUserInfoActivity
import com.chat.login.ui.WKLoginActivity
import com.chat.uikit.TabActivity
import com.lorvevan.wukongim.WKIM
import com.lorvevan.wukongim.utils.WKLoggerUtils

class MainActivity : Activity() {

    /**
     * Set once a launch path has been chosen, so later timer or load callbacks do nothing.
     */
    private var launchDecisionMade = false
    /**
     * Becomes true at the 900 ms mark, and no launch decision is made before then.
     */
    private var minimumLaunchTimeElapsed = false
    /**
     * Guards `finishOperationalLaunch`, so the skip button and the display timer cannot both call
     * `initView`.
     */
    private var navigationStarted = false
    /**
     * True once the launch config and image attempt has ended, by success, failure or being
     * skipped.
     */
    private var operationalLoadFinished = false
    private var operationalLaunch: LaunchConfig? = null
    private var operationalDrawable: Drawable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 28 the window is allowed to draw into the display cutout area, so the
        // full-screen launch image covers the notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
        hideSystemUI()
        hideSystemBars()

        setContentView(R.layout.activity_main)

        // The flag is false only after the user has pressed agree. So the launch image is fetched
        // only for users who have accepted the agreement, and first-time users go straight to the
        // dialog path.
        if (!WKSharedPreferencesUtil.getInstance().getBoolean("show_agreement_dialog_v2_20260906")) {
            prepareOperationalLaunch()
        } else {
            operationalLoadFinished = true
        }

        // Minimum display time. If the image loaded at 400 ms, this call makes the decision at 900
        // ms. If the image arrives at 1500 ms, the load callback makes the decision instead.
        window.decorView.postDelayed({
            minimumLaunchTimeElapsed = true
            resolveLaunchFlow(false)
        }, 900L)

        // Upper bound. If the image still hasn't loaded by 2500 ms, `force` skips the wait and
        // `initView` runs without it. An image that arrives later is ignored because the decision
        // is already made.
        window.decorView.postDelayed({
            resolveLaunchFlow(true)
        }, 2_500L)
    }

    private fun prepareOperationalLaunch() {
        WKCommonModel.getInstance().getLaunchConfig { config ->
            val imageUrl = config?.image_url
            // A missing or disabled config, a blank URL or a closing activity all count as
            // finished with no image. The flow then continues without waiting for the 2500 ms
            // timeout.
            if (config == null || config.enabled != 1 || imageUrl.isNullOrBlank() || isFinishing || isDestroyed) {
                operationalLoadFinished = true
                resolveLaunchFlow(false)
                return@getLaunchConfig
            }
            // `Glide.with(this)` ties the request to this activity's lifecycle, so the target
            // callbacks stop once it is destroyed.
            Glide.with(this)
                .load(config.image_url)
                .into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        // The config is stored only on a successful load, so `resolveLaunchFlow`
                        // sees a config and a drawable together.
                        operationalLaunch = config
                        operationalDrawable = resource
                        operationalLoadFinished = true
                        resolveLaunchFlow(false)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        // If the resource is cleared before the decision, `resolveLaunchFlow`
                        // finds no drawable and falls back to `initView`.
                        operationalDrawable = null
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        operationalLoadFinished = true
                        resolveLaunchFlow(false)
                    }
                })
        }
    }

    private fun resolveLaunchFlow(force: Boolean) {
        // The forced call at 2500 ms also passes the `minimumLaunchTimeElapsed` check, because the
        // 900 ms callback was posted first on the same view.
        if (launchDecisionMade || navigationStarted || isFinishing || isDestroyed || !minimumLaunchTimeElapsed) return
        // Without `force`, the decision waits for the image attempt to end.
        if (!force && !operationalLoadFinished) return

        launchDecisionMade = true
        val config = operationalLaunch
        val drawable = operationalDrawable
        // `enabled` is checked again here, so only a loaded image with an enabled config shows the
        // overlay.
        if (config != null && drawable != null && config.enabled == 1) {
            showOperationalLaunch(config, drawable)
        } else {
            initView()
        }
    }

    /**
     * Adds a full-screen overlay on top of the content root rather than starting a new activity.
     * It then leaves the screen through `finishOperationalLaunch`.
     */
    private fun showOperationalLaunch(config: LaunchConfig, drawable: Drawable) {
        val root = findViewById<FrameLayout>(android.R.id.content)
        val layer = FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(246, 248, 252))
        }
        val imageView = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageDrawable(drawable)
            contentDescription = getString(R.string.app_name)
        }
        layer.addView(imageView, FrameLayout.LayoutParams(-1, -1))

        if (config.skippable == 1) {
            val skipButton = TextView(this).apply {
                text = "跳过"
                textSize = 14f
                setTextColor(Color.WHITE)
                setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER
                // Black at alpha 0x66, about 40% opacity, so the white label stays readable over
                // any image.
                setBackgroundColor(0x66000000)
                setPadding(AndroidUtilities.dp2px(this@MainActivity, 16f), 0, AndroidUtilities.dp2px(this@MainActivity, 16f), 0)
                setOnClickListener { finishOperationalLaunch() }
            }
            // A fixed 72 × 40 dp button pinned to the top-end corner, 48 dp from the top.
            val params = FrameLayout.LayoutParams(AndroidUtilities.dp2px(this, 72f), AndroidUtilities.dp2px(this, 40f), Gravity.END or Gravity.TOP).apply {
                topMargin = AndroidUtilities.dp2px(this@MainActivity, 48f)
                marginEnd = AndroidUtilities.dp2px(this@MainActivity, 16f)
            }
            layer.addView(skipButton, params)
        }

        root.addView(layer, FrameLayout.LayoutParams(-1, -1))
        layer.tag = "operational_launch"
        // The server-given duration is clamped to between 1 and 10 seconds. For example, 500
        // becomes 1000, 15000 becomes 10000 and 3000 is kept.
        root.postDelayed({ finishOperationalLaunch() }, config.duration_ms.coerceIn(1_000, 10_000).toLong())
    }

    private fun finishOperationalLaunch() {
        // Both the skip button and the timer end up here, and this check lets only the first one
        // navigate.
        if (navigationStarted || isFinishing || isDestroyed) return
        navigationStarted = true
        initView()
    }

    private fun hideSystemUI() {
        // Legacy flags give immersive sticky full screen. `hideSystemBars` then applies the same
        // through the compat insets controller.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    private fun hideSystemBars() {
        val decorView = window.decorView
        val controller = ViewCompat.getWindowInsetsController(decorView)
        // The controller can be null, for example before the view is attached, and then the bars
        // are left as they are.
        controller?.let {
            it.hide(WindowInsetsCompat.Type.systemBars())
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /**
     * The agreement flag chooses between the consent dialog and normal routing. It is read again
     * here because the agree button changes it.
     */
    fun initView() {
        val isShowDialog =
            WKSharedPreferencesUtil.getInstance().getBoolean("show_agreement_dialog_v2_20260906")
        if (isShowDialog)
            showDialog()
        else
            gotoApp()
    }

    private fun gotoApp() {
        // An empty token means the user is not logged in. The caller's `from` extra is forwarded
        // to login, with 0 used when it is absent.
        if (TextUtils.isEmpty(WKConfig.getInstance().token)) {
            startActivity(Intent(this, WKLoginActivity::class.java).apply {
                putExtra("from", intent.getIntExtra("from", 0))
            })
        } else {
            // A logged-in user without a name is sent to complete their profile first.
            if (TextUtils.isEmpty(WKConfig.getInstance().userInfo.name)) {
                startActivity(Intent(this, PerfectUserInfoActivity::class.java))
            } else {
                val cmdManager = WKIM.getInstance().cmdManager
                // A key already set on the command manager is kept. Otherwise the key stored with
                // the user info is copied in before the main tabs start, if there is one.
                if (TextUtils.isEmpty(cmdManager.rsaPublicKey)) {
                    val publicKey = WKConfig.getInstance().userInfo.rsa_public_key
                    if (!TextUtils.isEmpty(publicKey)) {
                        cmdManager.rsaPublicKey = publicKey
                    }
                }
                startActivity(Intent(this, TabActivity::class.java))
            }
        }
        // Runs for every branch, so this launch activity never stays on the back stack.
        finish()
    }

    private fun showDialog() {
        val userAgreement = getString(R.string.main_user_agreement)
        val privacyPolicy = getString(R.string.main_privacy_policy)

        // The clickable spans are placed by finding the two link labels inside the formatted
        // dialog text.
        val content = getString(R.string.dialog_content, userAgreement, privacyPolicy)
        val ss = SpannableStringBuilder()
        ss.append(content)

        //用户协议
        val indexUserAgreement = content.indexOf(userAgreement)
        ss.setSpan(
            NormalClickableSpan(
                true,
                ContextCompat.getColor(this, R.color.blue),
                NormalClickableContent(
                    NormalClickableContent.NormalClickableTypes.Other,
                    ""
                ),
                object : NormalClickableSpan.IClick {
                    override fun onClick(view: View) {

                        if (WKMultiLanguageUtil.getInstance().switchType == "cn") {
                            showWebView("file:///android_asset/legal/user_agreement.html")
                        } else {
                            showWebView("file:///android_asset/legal/user_agreement.html")
                        }
                    }
                }),
            indexUserAgreement,
            indexUserAgreement + userAgreement.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )


        //隐私协议
        val indexPrivacyPolicy = content.indexOf(privacyPolicy)
        ss.setSpan(
            NormalClickableSpan(
                true,
                ContextCompat.getColor(this, R.color.blue),
                NormalClickableContent(
                    NormalClickableContent.NormalClickableTypes.Other,
                    ""
                ),
                object : NormalClickableSpan.IClick {
                    override fun onClick(view: View) {
                        WKLoggerUtils.getInstance().d("")
                        if (WKMultiLanguageUtil.getInstance().switchType == "cn") {
                            showWebView("file:///android_asset/legal/privacy_policy.html")
                        } else {
                            showWebView("file:///android_asset/legal/privacy_policy.html")
                        }
                    }
                }),
            indexPrivacyPolicy,
            indexPrivacyPolicy + privacyPolicy.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // The dialog uses a custom layout, and its buttons are wired directly to that view.
        val view = LayoutInflater.from(this).inflate(R.layout.privacy_agreement_dialog_view, null)
        val tvTitle = view.findViewById<TextView>(R.id.titleTv)
        tvTitle.text = getString(R.string.dialog_title)

        val tvContent = view.findViewById<TextView>(R.id.contentTv)
        tvContent.text = ss
        // `LinkMovementMethod` is needed for the clickable spans to receive taps.
        tvContent.movementMethod = LinkMovementMethod.getInstance()


        val alert = AlertDialog.Builder(this).setView(view).create()
        // The user must pick agree or disagree, because touching outside does not dismiss the
        // dialog.
        alert.setCanceledOnTouchOutside(false)

        val btnAgree = view.findViewById<Button>(R.id.agreeBtn)
        btnAgree.setOnClickListener {
            // Saving false first means later launches skip the dialog and fetch the launch image.
            // Base app and service setup then run before routing.
            WKSharedPreferencesUtil.getInstance().putBoolean("show_agreement_dialog_v2_20260906", false)
            WKBaseApplication.getInstance().init(WKBaseApplication.getInstance().packageName, WKBaseApplication.getInstance().application)

            alert.dismiss()
            (this.application as GGApplication).initializeServices()
            gotoApp()
        }
        val btnDisagree = view.findViewById<Button>(R.id.disagreeBtn)
        // Declining closes the launch activity without initialising anything.
        btnDisagree.setOnClickListener {
            alert.dismiss()
            finish()
        }
        alert.show()
        // The width is set after `show()`. On a 1080 px wide screen it becomes (1080 ×
        // 0.88).toInt() = 950 px, with the height wrapping the content.
        val w = alert.window
        if (w != null) {
            val lp = w.attributes
            lp.width = (AndroidUtilities.getScreenWidth() * 0.88f).toInt()
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            w.attributes = lp
        }
    }

    //查看页面
    fun showWebView(url: String) {
        // Opens the given URL in the in-app web view. The new-task flag is set explicitly on the
        // intent.
        val intent = Intent(this, WKWebViewActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("url", url)
        startActivity(intent)
    }
}
