package com.meldaro.textbannerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The app's page indicator of the chat screen's pinned bar (act_chat_layout's pinIndicator). */
public class UIndicator extends View {
    public UIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
