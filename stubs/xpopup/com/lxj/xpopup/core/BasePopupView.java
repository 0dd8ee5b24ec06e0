// Stand-in for the unserved XPopup library (com.lxj.xpopup): only the members this project calls.
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.lxj.xpopup.interfaces.SimpleCallback;

/** A view shown in a window of its own (a Dialog) until dismissed. */
public abstract class BasePopupView extends FrameLayout {
    public SimpleCallback popupCallback;
    private Dialog dialog;
    private boolean created;

    public BasePopupView(Context context) {
        super(context);
    }

    /** Layout inflated into the popup the first time it shows; 0 for none. */
    protected int getImplLayoutId() {
        return 0;
    }

    protected int getPopupGravity() {
        return Gravity.CENTER;
    }

    protected int getPopupWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    protected int getPopupHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    protected void onCreate() {
    }

    protected void onShow() {
    }

    protected void onDismiss() {
    }

    public BasePopupView show() {
        if (!created) {
            created = true;
            if (getImplLayoutId() != 0) LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, true);
            onCreate();
        }
        if (dialog == null) {
            dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(this);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(getPopupWidth(), getPopupHeight());
                window.setGravity(getPopupGravity());
            }
            dialog.setOnDismissListener(d -> {
                onDismiss();
                if (popupCallback != null) popupCallback.onDismiss(this);
            });
        }
        // This stub shows the dialog at once with no animation and posts onShow to the next frame,
        // while XPopup plays an enter animation and calls onShow and the popup callback only after
        // it ends.
        if (!dialog.isShowing()) {
            dialog.show();
            post(() -> {
                onShow();
                if (popupCallback != null) popupCallback.onShow(this);
            });
        }
        return this;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
