package com.chat.base.ui.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import com.chat.base.ui.Theme;

/** An on/off switch in the accent colour; the listener hears every change, set by code or by touch. */
public class SwitchView extends SwitchCompat {
    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int[][] states = {{android.R.attr.state_checked}, {}};
        setThumbTintList(new ColorStateList(states, new int[]{Theme.colorAccount, 0xFFF1F1F1}));
        setTrackTintList(new ColorStateList(states, new int[]{(Theme.colorAccount & 0x00FFFFFF) | 0x80000000, 0xFFB8B8B8}));
    }
}
