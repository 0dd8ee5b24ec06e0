/*
 * Shows short toasts from any thread by posting to the UI thread with the application context.
 * Fail and success texts get a leading mark. Empty or null text shows nothing, including for the
 * fail and success variants, because their mark is only added to non-empty text.
 */
package com.chat.base.utils;

import android.text.TextUtils;
import android.widget.Toast;

import com.chat.base.WKBaseApplication;

/** Short toasts on the main thread; a fail or success toast starts with a mark that tells them apart. */
public class WKToastUtils {
    private WKToastUtils() {
    }

    private static class Holder {
        private static final WKToastUtils INSTANCE = new WKToastUtils();
    }

    public static WKToastUtils getInstance() {
        return Holder.INSTANCE;
    }

    public void showToast(String text) {
        show(text);
    }

    public void showToastNormal(String text) {
        show(text);
    }

    public void showToastFail(String text) {
        show(TextUtils.isEmpty(text) ? text : "✕ " + text);
    }

    public void showToastSuccess(String text) {
        show(TextUtils.isEmpty(text) ? text : "✓ " + text);
    }

    private void show(String text) {
        // This check makes every public method a no-op for empty text.
        if (TextUtils.isEmpty(text)) return;
        Verification105Diagnostics.toast(text);
        // Posting to the UI thread means callers on worker threads can toast without a Looper of
        // their own.
        AndroidUtilities.runOnUIThread(() ->
                Toast.makeText(WKBaseApplication.getInstance().getContext(), text, Toast.LENGTH_SHORT).show());
    }
}
