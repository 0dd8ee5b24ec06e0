/*
 * Marks a run of text that draws in a fixed colour, with or without an underline, and passes taps
 * to an ordinary view click listener. The clickable content is kept public on the span for callers
 * to read.
 */
package com.chat.base.ui.components;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

/** Coloured, optionally underlined text that runs a listener when tapped. */
public class NormalClickableSpan extends ClickableSpan {
    public interface IClick extends View.OnClickListener {
    }

    private final boolean underline;
    private final int color;
    public final NormalClickableContent clickableContent;
    private final View.OnClickListener listener;

    public NormalClickableSpan(boolean underline, int color, NormalClickableContent clickableContent, View.OnClickListener listener) {
        this.underline = underline;
        this.color = color;
        this.clickableContent = clickableContent;
        this.listener = listener;
    }

    @Override
    public void onClick(@NonNull View widget) {
        // A null listener leaves the tap with no effect.
        if (listener != null) listener.onClick(widget);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // This colour replaces the link colour the paint would otherwise carry.
        ds.setColor(color);
        ds.setUnderlineText(underline);
    }
}
