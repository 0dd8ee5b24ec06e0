/*
 * Switches an activity window into a black, edge-to-edge layout for live media and back again.
 * apply(true) saves every view and window property it is about to change, then hides the host,
 * title and progress views, blackens the backgrounds and system bars, and pads the root from the
 * window insets. apply(false) puts back the saved values. The active flag guards both directions,
 * so repeated calls with the same value do nothing and the values are saved only once per entry.
 */
package com.chat.base.live;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class LiveRoomPresentation implements LiveMediaController.Presentation {
    private final Window window;
    private final View root;
    private final View host;
    private final View title;
    private final View status;
    private final View progress;
    private final View surface;
    private boolean active;
    private int hostVisibility;
    private int titleVisibility;
    private int statusVisibility;
    private int progressVisibility;
    private int statusHeight;
    private int statusColor;
    private int navColor;
    private int systemUi;
    private int softInput;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private Drawable rootBackground;
    private Drawable statusBackground;
    private Drawable surfaceBackground;

    public LiveRoomPresentation(Activity activity, View root, View host, View title,
                                View status, View progress, View surface) {
        this.window = activity.getWindow();
        this.root = root;
        this.host = host;
        this.title = title;
        this.status = status;
        this.progress = progress;
        this.surface = surface;
    }

    public boolean isImmersive() { return active; }

    @Override
    public void apply(boolean immersive) {
        // Returning early stops a second apply(true) from overwriting the saved values with
        // immersive ones.
        if (immersive == active) return;
        if (!immersive) { restore(); return; }
        hostVisibility = host.getVisibility();
        titleVisibility = title.getVisibility();
        statusVisibility = status.getVisibility();
        progressVisibility = progress.getVisibility();
        statusHeight = status.getLayoutParams().height;
        statusColor = window.getStatusBarColor();
        navColor = window.getNavigationBarColor();
        systemUi = window.getDecorView().getSystemUiVisibility();
        softInput = window.getAttributes().softInputMode;
        left = root.getPaddingLeft();
        top = root.getPaddingTop();
        right = root.getPaddingRight();
        bottom = root.getPaddingBottom();
        rootBackground = root.getBackground();
        statusBackground = status.getBackground();
        surfaceBackground = surface.getBackground();
        // active is set before any change so that restore(), which returns when inactive, can undo
        // a partial application if a call below throws; the error is then rethrown.
        active = true;
        try {
            host.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            root.setBackground(new ColorDrawable(Color.BLACK));
            status.setBackground(new ColorDrawable(Color.BLACK));
            surface.setBackground(new ColorDrawable(Color.BLACK));
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
            // Clearing the light bar flags gives light icons on the black bars; the navigation
            // flag exists only from API 26.
            int flags = systemUi & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= 26) flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
            // Only the adjust bits are replaced with resize; the other soft input bits are kept.
            window.setSoftInputMode((softInput & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
                // Insets are ignored once restore has started and are passed on unconsumed.
                if (active) insets(insets);
                return insets;
            });
            // Insets that are already available are applied at once, so the padding is correct
            // before the next dispatch.
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
            if (insets != null) insets(insets);
            ViewCompat.requestApplyInsets(root);
            root.requestLayout();
        } catch (RuntimeException error) {
            restore();
            throw error;
        }
    }

    /**
     * Side padding never drops below the saved padding: a saved left of 16 with a bar inset of 0
     * keeps 16. Top padding keeps its saved value because the status view takes the top inset as
     * its height, and bottom padding is 0 while the keyboard shows.
     */
    private void insets(WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
        root.setPadding(Math.max(left, bars.left), top, Math.max(right, bars.right),
                insets.isVisible(WindowInsetsCompat.Type.ime()) ? 0 : bars.bottom);
        ViewGroup.LayoutParams params = status.getLayoutParams();
        params.height = bars.top;
        status.setLayoutParams(params);
        status.setVisibility(bars.top <= 0 ? View.GONE : View.VISIBLE);
    }

    private void restore() {
        // Clears active and the inset listener before putting each saved value back.
        if (!active) return;
        active = false;
        ViewCompat.setOnApplyWindowInsetsListener(root, null);
        host.setVisibility(hostVisibility);
        title.setVisibility(titleVisibility);
        status.setVisibility(statusVisibility);
        progress.setVisibility(progressVisibility);
        ViewGroup.LayoutParams params = status.getLayoutParams();
        params.height = statusHeight;
        status.setLayoutParams(params);
        root.setBackground(rootBackground);
        status.setBackground(statusBackground);
        surface.setBackground(surfaceBackground);
        root.setPadding(left, top, right, bottom);
        window.setStatusBarColor(statusColor);
        window.setNavigationBarColor(navColor);
        window.getDecorView().setSystemUiVisibility(systemUi);
        window.setSoftInputMode(softInput);
        ViewCompat.requestApplyInsets(window.getDecorView());
        root.requestLayout();
    }
}
