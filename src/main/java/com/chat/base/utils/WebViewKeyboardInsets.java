/*
 * Keeps a WebView host's bottom padding clear of the keyboard and the navigation bar. Decor inset
 * updates and layout passes both call onGlobalLayout, which turns the gap into extra bottom
 * padding and applies it only when it changes. dispose removes both listeners.
 */
package com.chat.base.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class WebViewKeyboardInsets
        implements ViewTreeObserver.OnGlobalLayoutListener {

    private final Activity activity;
    private final View root;
    private final View decor;
    /**
     * Captured once, so each recalculation adds the inset to the layout's own padding instead of
     * stacking it on earlier insets.
     */
    private final int originalBottom;
    private final Rect visibleFrame = new Rect();
    private final int[] location = new int[2];
    private int navigationBottom;
    private int imeBottom;

    public WebViewKeyboardInsets(Activity activity, View root) {
        this.activity = activity;
        this.root = root;
        decor = activity.getWindow().getDecorView();
        originalBottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(decor, (view, insets) -> {
            navigationBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            onGlobalLayout();
            return insets;
        });
        root.getViewTreeObserver().addOnGlobalLayoutListener(this);
        ViewCompat.requestApplyInsets(decor);
    }

    @Override
    public void onGlobalLayout() {
        if (root.getHeight() <= 0) return;
        root.getLocationOnScreen(location);
        int rootBottom = location[1] + root.getHeight();
        decor.getWindowVisibleDisplayFrame(visibleFrame);
        // An empty visible frame falls back to rootBottom, so only the navigation inset applies.
        int visibleBottom = visibleFrame.height() > 0 ? visibleFrame.bottom : rootBottom;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && imeBottom > 0) {
            int screenBottom = activity.getWindowManager()
                    .getCurrentWindowMetrics()
                    .getBounds()
                    .bottom;
            // With bounds bottom 2400 and an IME inset of 900, visibleBottom is capped at 1500.
            visibleBottom = Math.min(visibleBottom, screenBottom - imeBottom);
        }
        int desired = originalBottom
                + WebViewKeyboardGeometry.bottomInset(navigationBottom, rootBottom, visibleBottom);
        // Capped one pixel short of the content height, so the padding can never take up the whole
        // root.
        int safeMaximum = Math.max(0, root.getHeight() - root.getPaddingTop() - 1);
        int useful = Math.min(desired, safeMaximum);
        // Skipping equal values keeps setPadding from triggering layout and this listener over and
        // over.
        if (root.getPaddingBottom() != useful) {
            root.setPadding(
                    root.getPaddingLeft(),
                    root.getPaddingTop(),
                    root.getPaddingRight(),
                    useful
            );
        }
    }

    public void dispose() {
        if (root.getViewTreeObserver().isAlive()) {
            root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        ViewCompat.setOnApplyWindowInsetsListener(decor, null);
    }
}
