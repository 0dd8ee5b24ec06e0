package com.chat.base.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.chat.base.msgitem.WKChatIteMsgFromType;
import com.chat.base.msgitem.WKMsgBgType;
import com.chat.base.utils.AndroidUtilities;

/**
 * A chat bubble: light blue for sent messages, white for received ones. The corner on the sender's
 * side is small where the bubble joins the one before or after it in a run.
 */
public class BubbleLayout extends LinearLayout {
    private static final int SEND_COLOR = 0xFFD6E4FF;
    private static final int RECEIVED_COLOR = 0xFFFFFFFF;
    private int selectedColor = 0xFFB8CCF5;
    private WKMsgBgType bgType = WKMsgBgType.single;
    private WKChatIteMsgFromType from = WKChatIteMsgFromType.RECEIVED;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        int p = AndroidUtilities.dp(10);
        setPadding(p, p, p, p);
        applyBackground();
    }

    /** The bubble's place in its run and its side; the item view type is not used for the shape. */
    public void setAll(WKMsgBgType bgType, WKChatIteMsgFromType from, int itemViewType) {
        this.bgType = bgType == null ? WKMsgBgType.single : bgType;
        this.from = from == null ? WKChatIteMsgFromType.RECEIVED : from;
        applyBackground();
    }

    /** Colour (a colour resource) of the bubble while pressed or selected. */
    public void setBubbleSelectedColor(int colorRes) {
        selectedColor = ContextCompat.getColor(getContext(), colorRes);
        applyBackground();
    }

    private void applyBackground() {
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed}, shape(selectedColor));
        bg.addState(new int[]{android.R.attr.state_selected}, shape(selectedColor));
        bg.addState(new int[0], shape(from == WKChatIteMsgFromType.SEND ? SEND_COLOR : RECEIVED_COLOR));
        setBackground(bg);
    }

    private GradientDrawable shape(int color) {
        float big = AndroidUtilities.dp(16), small = AndroidUtilities.dp(4);
        boolean joinsAbove = bgType == WKMsgBgType.center || bgType == WKMsgBgType.bottom;
        boolean joinsBelow = bgType == WKMsgBgType.top || bgType == WKMsgBgType.center;
        boolean send = from == WKChatIteMsgFromType.SEND;
        float topLeft = !send && joinsAbove ? small : big, bottomLeft = !send && joinsBelow ? small : big;
        float topRight = send && joinsAbove ? small : big, bottomRight = send && joinsBelow ? small : big;
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadii(new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft});
        return d;
    }
}
