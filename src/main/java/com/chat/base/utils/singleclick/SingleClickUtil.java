package com.chat.base.utils.singleclick;

import android.view.View;

import com.chat.base.R;

/** Lets a view's clicks through only when the previous one is at least the interval ago. */
public class SingleClickUtil {
    private static final long INTERVAL = 800;

    private SingleClickUtil() {
    }

    public static void onSingleClick(View view, View.OnClickListener listener) {
        view.setOnClickListener(v -> determineTriggerSingleClick(v, listener));
    }

    /** Runs the listener unless this view was clicked less than the interval ago. */
    public static void determineTriggerSingleClick(View view, View.OnClickListener listener) {
        long now = System.currentTimeMillis();
        Object last = view.getTag(R.id.single_click_time);
        if (last instanceof Long && now - (Long) last < INTERVAL) return;
        view.setTag(R.id.single_click_time, now);
        listener.onClick(view);
    }
}
