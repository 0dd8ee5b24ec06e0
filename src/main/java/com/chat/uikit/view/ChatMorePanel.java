package com.chat.uikit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Below the input: the panel of the selected toolbar entry (its bottomView), shown one at a time. */
public class ChatMorePanel extends FrameLayout {
    public ChatMorePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(View panel) {
        removeAllViews();
        if (panel.getParent() instanceof ViewGroup) ((ViewGroup) panel.getParent()).removeView(panel);
        addView(panel);
        setVisibility(VISIBLE);
    }

    public void hide() {
        removeAllViews();
        setVisibility(GONE);
    }
}
