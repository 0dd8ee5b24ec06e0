/*
 * Gives the first child of each activity's content view a bottom padding equal to the navigation
 * bar height, once the activity is registered for these lifecycle callbacks. The pre-created,
 * created, post-created and resumed callbacks all call applyWindowInsets. A tag on the decor view
 * lets only the first call that finds a content child install the insets listener. That listener
 * sanitizes the insets through WindowInsetsSanitizer first, and a posted runnable later repeats
 * the padding using WindowInsetsHelper.
 */
package com.chat.base.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.chat.base.R

/**
 * Activity生命周期回调，自动应用 WindowInsets 处理
 * 统一处理 EdgeToEdge 下的内容适配
 */
internal class WindowInsetsActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        applyWindowInsets(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        // 无需处理
    }

    override fun onActivityResumed(activity: Activity) {
        // 确保在Activity完全恢复后再次应用
        applyWindowInsets(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // 无需处理
    }

    override fun onActivityStopped(activity: Activity) {
        // 无需处理
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // 无需处理
    }

    override fun onActivityDestroyed(activity: Activity) {
        // 清理时无需额外处理
    }

    /**
     * This runs before onCreate, so the content view usually has no child yet, and the call
     * returns early without setting the tag.
     */
    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
        applyWindowInsets(activity)
    }

    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
        applyWindowInsets(activity)
    }

    /**
     * 应用 WindowInsets 到 Activity
     * 统一的处理逻辑，避免每个Activity重复代码
     */
    private fun applyWindowInsets(activity: Activity) {
        val rootView: View = activity.window.decorView

        // 获取Activity的根内容视图
        // 有时候content可能直接包含了我们希望处理的内容在其第一位
        // 所以，这里尝试一下处理
        val contentView =
            activity.findViewById<android.view.ViewGroup>(android.R.id.content) ?: return

        // Returning before the tag is set lets a later callback try again once setContentView has
        // added a child.
        if (contentView.childCount == 0) return

        val targetView = contentView.getChildAt(0) ?: return
        // 防止重复应用
        if (rootView.getTag(R.id.tag_window_insets_applied) == true) return
        if (rootView.getTag("tag_window_insets_applied".hashCode()) == true) return

        // The tag is set before the listener is installed, so each later callback for the same
        // window returns early.
        rootView.setTag(R.id.tag_window_insets_applied, true)

        // 应用 WindowInsets监听器
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, rawInsets ->
            // 先处理 WindowInsets，确保安全
            val insets = WindowInsetsSanitizer.sanitize(rawInsets)

            // 获取底部导航栏高度并应用padding
            val navBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val navBarHeight = navBarInsets.bottom

            // Only the bottom value changes. For example, a 48px navigation bar sets paddingBottom
            // to 48 and keeps the left, top and right padding.
            targetView.setPadding(
                targetView.paddingLeft,
                targetView.paddingTop,
                targetView.paddingRight,
                navBarHeight
            )

            insets
        }

        // 立即尝试应用 - 即使布局还没稳定，也提前应用一次
        ViewCompat.requestApplyInsets(rootView)

        // 在布局完成后再次应用以确保准确性
        targetView.post {
            val navBarHeight = WindowInsetsHelper.getNavigationBarHeight(activity)
            // A height of 0 leaves the padding from the listener in place instead of resetting it.
            if (navBarHeight > 0) {
                targetView.setPadding(
                    targetView.paddingLeft,
                    targetView.paddingTop,
                    targetView.paddingRight,
                    navBarHeight
                )
            }
        }
    }
}
