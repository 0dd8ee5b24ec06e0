/*
 * Installs window-insets listeners that turn navigation bar, status bar and keyboard insets into
 * view padding or a callback, for activity pages, dialogs, popups and plain views. Each listener
 * first passes the platform insets through WindowInsetsSanitizer so no negative height reaches
 * setPadding. It then usually overwrites only the bottom padding and keeps the other sides.
 * Listeners are set through ViewCompat, so a later call on the same view replaces the earlier one.
 * Most methods then call requestApplyInsets, so padding lands without waiting for the next insets
 * change. The dialog, popup and view variants mark the view with a tag so that repeat calls do
 * nothing.
 */
package com.chat.base.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.chat.base.R;

/**
 * Edge-to-edge window insets helper for custom dialogs, popup panels, and
 * page-level custom bottom bars.
 */
public class WindowInsetsHelper {

    /**
     * Receives heights in pixels taken from the sanitized insets: the status bar from the top of
     * systemBars, the navigation bar from its bottom, and the keyboard from the bottom of ime,
     * which is 0 while the keyboard is hidden.
     */
    public interface OnWindowInsetsChangedListener {
        void onWindowInsetsChanged(int statusBarHeight, int navigationBarHeight, int keyboardHeight);
    }

    // ── Page-level custom bottom bar (chat input, toolbar, etc.) ─────────────

    public static void applyNavigationBarPadding(Activity activity, int rootViewId, int bottomViewId) {
        // Both views are looked up in the activity's current layout, so this must run after
        // setContentView; if either is missing, nothing is installed.
        View rootView = activity.findViewById(rootViewId);
        final View bottomView = activity.findViewById(bottomViewId);

        if (rootView == null || bottomView == null) {
            return;
        }

        ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                WindowInsetsCompat sanitizedInsets = WindowInsetsSanitizer.sanitize(insets);
                int navHeight = sanitizedInsets
                        .getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;

                // Replaces the bottom padding rather than adding to it. A bar with 8px of bottom
                // padding in XML ends up with 48px, not 56px, when the navigation bar is 48px
                // tall.
                bottomView.setPadding(
                        bottomView.getPaddingLeft(),
                        bottomView.getPaddingTop(),
                        bottomView.getPaddingRight(),
                        navHeight);

                // Returning CONSUMED stops dispatch here, so views below rootView never see these
                // insets. No requestApplyInsets follows, so the padding appears only on the next
                // dispatch the system makes.
                return WindowInsetsCompat.CONSUMED;
            }
        });
    }

    /**
     * Convenience overload using android.R.id.content as root.
     */
    public static void applyNavigationBarPadding(Activity activity, int bottomViewId) {
        // With the content frame as root, every view inside the page layout stops receiving insets
        // once this listener has run.
        applyNavigationBarPadding(activity, android.R.id.content, bottomViewId);
    }

    // ── Global edge-to-edge: padding for all page content ────────────────────

    /**
     * Apply both top and bottom padding to the Activity's root content view so that
     * page content stays clear of the status bar and the navigation bar.
     */
    public static void applyGlobalWindowInsets(Activity activity) {
        final View decorView = activity.getWindow().getDecorView();
        final ViewGroup contentView = activity.findViewById(android.R.id.content);
        // Needs the layout already inflated; with an empty content frame the method returns and
        // installs nothing.
        if (contentView == null || contentView.getChildCount() == 0) return;

        // Only the first child of the content frame is padded. It is captured now, so a layout set
        // later by another setContentView call is not padded.
        final View rootView = contentView.getChildAt(0);

        // The listener on the decor view replaces any listener set there before. This method and
        // applyNavigationBarInsets are therefore exclusive on one activity: the last call wins.
        ViewCompat.setOnApplyWindowInsetsListener(decorView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                WindowInsetsCompat sanitizedInsets = WindowInsetsSanitizer.sanitize(insets);
                int navHeight = sanitizedInsets
                        .getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                // systemBars() joins status, navigation and caption bars, so its top covers a
                // caption bar as well as the status bar.
                int statusHeight = sanitizedInsets
                        .getInsets(WindowInsetsCompat.Type.systemBars()).top;
                rootView.setPadding(
                        rootView.getPaddingLeft(),
                        statusHeight,
                        rootView.getPaddingRight(),
                        navHeight);
                // The sanitized insets are returned unconsumed, so children of the decor view
                // still receive them.
                return sanitizedInsets;
            }
        });
        // Forces a dispatch now, so the padding is applied without waiting for the next insets
        // change.
        ViewCompat.requestApplyInsets(decorView);
    }

    /**
     * Apply only bottom (navigation bar) padding to the Activity's root content view.
     */
    public static void applyNavigationBarInsets(Activity activity) {
        final View decorView = activity.getWindow().getDecorView();
        final ViewGroup contentView = activity.findViewById(android.R.id.content);
        if (contentView == null || contentView.getChildCount() == 0) return;

        final View rootView = contentView.getChildAt(0);

        ViewCompat.setOnApplyWindowInsetsListener(decorView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                WindowInsetsCompat sanitizedInsets = WindowInsetsSanitizer.sanitize(insets);
                int navHeight = sanitizedInsets
                        .getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                // Top padding is left as laid out, so only the navigation bar is kept clear here.
                rootView.setPadding(
                        rootView.getPaddingLeft(),
                        rootView.getPaddingTop(),
                        rootView.getPaddingRight(),
                        navHeight);
                return sanitizedInsets;
            }
        });
        ViewCompat.requestApplyInsets(decorView);
    }

    // ── Query ─────────────────────────────────────────────────────────────────

    public static int getNavigationBarHeight(Activity activity) {
        // getRootWindowInsets returns null until the decor view is attached to a window, and this
        // method then reports 0. Unlike the listeners, it reads the raw insets.
        WindowInsetsCompat windowInsetsCompat = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
        if (windowInsetsCompat != null) {
            return windowInsetsCompat
                    .getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        }
        return 0;
    }

    // ── Insets change callback ────────────────────────────────────────────────

    public static void setWindowInsetsListener(final View view, final OnWindowInsetsChangedListener listener) {
        // Replaces any insets listener already on the view. With a null listener, the view still
        // gets a listener that only passes the sanitized insets on.
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                WindowInsetsCompat sanitizedInsets = WindowInsetsSanitizer.sanitize(insets);
                if (listener != null) {
                    int statusBarHeight =
                            sanitizedInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                    int navigationBarHeight =
                            sanitizedInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                    int keyboardHeight =
                            sanitizedInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                    listener.onWindowInsetsChanged(statusBarHeight, navigationBarHeight, keyboardHeight);
                }
                return sanitizedInsets;
            }
        });
        ViewCompat.requestApplyInsets(view);
    }

    // ── Dialog window insets ──────────────────────────────────────────────────

    /**
     * Apply bottom navigation bar padding to a custom dialog's content.
     * Idempotent — safe to call multiple times.
     */
    public static void applyDialogWindowInsets(final Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;

        final View decorView = window.getDecorView();
        final ViewGroup contentView = window.findViewById(android.R.id.content);
        // These early returns come before the tag is set. A call made before the dialog has
        // content leaves it unmarked, so a later call can still apply.
        if (contentView == null || contentView.getChildCount() == 0) return;

        final View rootView = contentView.getChildAt(0);

        // Guard against applying multiple times
        Object tag = decorView.getTag(R.id.tag_window_insets_applied);
        // setTag with true autoboxes to the cached Boolean.TRUE, which is why the identity check
        // matches on a repeat call.
        if (tag == Boolean.TRUE) return;
        decorView.setTag(R.id.tag_window_insets_applied, true);

        ViewCompat.setOnApplyWindowInsetsListener(decorView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                WindowInsetsCompat sanitizedInsets = WindowInsetsSanitizer.sanitize(insets);
                int navHeight = sanitizedInsets
                        .getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                // Only the first child of the content frame is padded, and only at the bottom.
                rootView.setPadding(
                        rootView.getPaddingLeft(),
                        rootView.getPaddingTop(),
                        rootView.getPaddingRight(),
                        navHeight);
                return sanitizedInsets;
            }
        });
        ViewCompat.requestApplyInsets(decorView);

        // Also apply the host activity's navigation bar height once the view is laid out
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // Runs from the view's message queue. Only when the dialog's context is an
                // Activity does it overwrite the bottom padding with that activity's navigation
                // bar height, which reads 0 if the activity's decor is not attached. A later
                // insets dispatch to the dialog replaces this value again.
                Context ctx = dialog.getContext();
                if (ctx instanceof Activity) {
                    int navHeight = getNavigationBarHeight((Activity) ctx);
                    rootView.setPadding(
                            rootView.getPaddingLeft(),
                            rootView.getPaddingTop(),
                            rootView.getPaddingRight(),
                            navHeight);
                }
            }
        });
    }

    // ── PopupWindow insets ────────────────────────────────────────────────────

    /**
     * Apply bottom navigation bar padding to a PopupWindow's content view.
     */
    public static void applyPopupWindowInsets(PopupWindow popupWindow) {
        View contentView = popupWindow.getContentView();
        // The tag and the listener sit on the content view itself, so giving the popup a different
        // content view lets this method run again.
        if (contentView == null) return;

        // Guard against applying more than once
        Object tag = contentView.getTag(R.id.tag_window_insets_applied);
        if (tag == Boolean.TRUE) return;
        contentView.setTag(R.id.tag_window_insets_applied, true);

        ViewCompat.setOnApplyWindowInsetsListener(contentView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                WindowInsetsCompat sanitizedInsets = WindowInsetsSanitizer.sanitize(insets);
                int navHeight = sanitizedInsets
                        .getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                v.setPadding(
                        v.getPaddingLeft(),
                        v.getPaddingTop(),
                        v.getPaddingRight(),
                        navHeight);
                return sanitizedInsets;
            }
        });
        ViewCompat.requestApplyInsets(contentView);
    }

    // ── Generic View insets ───────────────────────────────────────────────────

    /**
     * Apply bottom navigation bar padding to the given view.
     */
    public static void applyViewWindowInsets(final View view) {
        // A null view is ignored. Otherwise, the tag guard makes a second call on the same view do
        // nothing, even if another listener was set on it in between.
        if (view == null) return;

        Object tag = view.getTag(R.id.tag_window_insets_applied);
        if (tag == Boolean.TRUE) return;
        view.setTag(R.id.tag_window_insets_applied, true);

        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                WindowInsetsCompat sanitizedInsets = WindowInsetsSanitizer.sanitize(insets);
                int navHeight = sanitizedInsets
                        .getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                v.setPadding(
                        v.getPaddingLeft(),
                        v.getPaddingTop(),
                        v.getPaddingRight(),
                        navHeight);
                return sanitizedInsets;
            }
        });
        ViewCompat.requestApplyInsets(view);
    }
}
