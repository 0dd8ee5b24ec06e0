/*
 * A Dialog whose content is a white frame with 12 dp rounded top corners; setCustomView swaps what
 * the frame holds. show pins the window to the bottom at full width on a transparent background.
 * It then either reports the open at once or slides the frame up over 200 ms, calling the
 * delegate's start and end hooks. dismiss consults the delegate's canDismiss first, while
 * dismissInternal closes unconditionally.
 */
package com.chat.base.ui.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.chat.base.utils.AndroidUtilities;

/**
 * A sheet that slides up from the bottom with a custom view. The user closes it with Back or a tap
 * outside unless the delegate refuses; dismissInternal always closes it.
 */
public class BottomSheet extends Dialog {
    public interface BottomSheetDelegateInterface {
        void onOpenAnimationStart();

        void onOpenAnimationEnd();

        boolean canDismiss();
    }

    private final FrameLayout container;
    private final boolean focusable;
    private BottomSheetDelegateInterface delegate;
    private boolean openNoDelay;

    public BottomSheet(Context context, boolean needFocus) {
        super(context);
        focusable = needFocus;
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        container = new FrameLayout(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        float r = AndroidUtilities.dp(12);
        // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the top two
        // corners are rounded.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        container.setBackground(bg);
        setContentView(container);
        setCanceledOnTouchOutside(true);
    }

    public void setCustomView(View view) {
        container.removeAllViews();
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setDelegate(BottomSheetDelegateInterface delegate) {
        this.delegate = delegate;
    }

    /** Opens at once instead of sliding up. */
    public void setOpenNoDelay(boolean openNoDelay) {
        this.openNoDelay = openNoDelay;
    }

    @Override
    public void show() {
        Window window = getWindow();
        if (window != null) {
            // The window is shaped before super.show so the sheet first appears at its final width
            // and position.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            // Without focus, FLAG_ALT_FOCUSABLE_IM inverts the window's tie to the input method,
            // so the sheet does not claim the soft keyboard.
            if (!focusable) window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        super.show();
        // The delegate is read once, so the start hook and an immediate end hook go to the same
        // delegate. The animated end hook re-reads the field and reaches whichever delegate is set
        // when the slide finishes.
        BottomSheetDelegateInterface d = delegate;
        if (d != null) d.onOpenAnimationStart();
        if (openNoDelay) {
            if (d != null) d.onOpenAnimationEnd();
            return;
        }
        // Starting one screen height down puts the frame fully below the screen before it slides
        // back to its resting place.
        container.setTranslationY(getContext().getResources().getDisplayMetrics().heightPixels);
        container.animate().translationY(0).setDuration(200).withEndAction(() -> {
            if (delegate != null) delegate.onOpenAnimationEnd();
        }).start();
    }

    /** A close asked for by the user (Back, outside tap); the delegate may refuse it. */
    @Override
    public void dismiss() {
        // When canDismiss returns false, the close is ignored. With no delegate set, the sheet
        // always closes.
        if (delegate != null && !delegate.canDismiss()) return;
        dismissInternal();
    }

    public void dismissInternal() {
        super.dismiss();
    }
}
