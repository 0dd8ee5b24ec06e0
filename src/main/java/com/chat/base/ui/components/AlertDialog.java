package com.chat.base.ui.components;

import android.content.Context;
import android.view.View;

/**
 * The platform dialog: its only caller (the launch screen) is a plain Activity, which the
 * platform dialog serves without an AppCompat theme.
 */
public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder setView(View view) {
            super.setView(view);
            return this;
        }
    }
}
