/*
 * Hides the on-screen keyboard for the window that holds a given view, through the input method
 * service; a null service or null view makes the call do nothing.
 */
package com.chat.base.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboardUtils {
    private SoftKeyboardUtils() {
    }

    private static class Holder {
        private static final SoftKeyboardUtils INSTANCE = new SoftKeyboardUtils();
    }

    public static SoftKeyboardUtils getInstance() {
        return Holder.INSTANCE;
    }

    public void hideInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
