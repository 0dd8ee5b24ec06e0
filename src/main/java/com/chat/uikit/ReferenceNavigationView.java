/*
 * Draws a custom bottom navigation bar and routes taps itself instead of using the standard item
 * views. Touch handling maps each tap to a visible menu item by horizontal slot and selects it.
 * dispatchDraw then paints a white rounded bar in dp units, with a bump when the i_connect item is
 * visible, and draws each item in the same equal-width slots. Each item gets an icon, a label and
 * an optional badge, and the i_connect item is drawn as a round centre button. All of this drawing
 * goes through the one shared ink Paint, which color() resets between steps.
 */
package com.chat.uikit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class ReferenceNavigationView extends BottomNavigationView {
    /**
     * Caches loaded icon drawables keyed by drawable resource id, so each icon is loaded only
     * once.
     */
    private final SparseArray<Drawable> rongyanIcons = new SparseArray<>();
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ReferenceNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The background is transparent because the bar shape is painted in dispatchDraw. The
        // software layer lets the shadow layer set on ink render under the bar path.
        setBackgroundColor(Color.TRANSPARENT);
        setItemHorizontalTranslationEnabled(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Intercepting every event stops the child item views from handling taps, so onTouchEvent
     * below does all the selection.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) { return true; }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event is consumed, but selection happens only on ACTION_UP.
        if (ev.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        int visibleCount = 0;
        for (int i = 0; i < getMenu().size(); i++) if (getMenu().getItem(i).isVisible()) visibleCount++;
        // Maps x to a visible slot and clamps it to the valid range. For example, with width 1000
        // and 5 visible items, x=450 gives 450*5/1000=2.25, which becomes slot 2, the third
        // visible item. With no visible items the result is -1, so no item is selected.
        int visibleIndex = Math.min(visibleCount - 1, Math.max(0, (int) (ev.getX() * visibleCount / getWidth())));
        int current = 0;
        for (int i = 0; i < getMenu().size(); i++) {
            MenuItem item = getMenu().getItem(i);
            if (!item.isVisible()) continue;
            if (current++ == visibleIndex) {
                setSelectedItemId(item.getItemId());
                break;
            }
        }
        performClick();
        invalidate();
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Clears any gradient left from a previous step and sets colour and fill or stroke. It does
     * not reset typeface, text size or alignment, so callers set those before drawing text.
     */
    private void color(int c, boolean stroke) {
        ink.setShader(null);
        ink.setColor(c);
        ink.setStyle(stroke ? Paint.Style.STROKE : Paint.Style.FILL);
        ink.setStrokeWidth(1.65f);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Scales the canvas by density so every coordinate below is in dp. It does not call
        // super.dispatchDraw, so the children never draw.
        float d = getResources().getDisplayMetrics().density;
        canvas.save();
        canvas.scale(d, d);
        float w = getWidth() / d;
        float h = getHeight() / d;
        float cx = w / 2f;
        boolean centerPresent = getMenu().findItem(R.id.i_connect).isVisible();

        Path bar = new Path();
        bar.moveTo(18f, 13f); bar.lineTo(cx - 52f, 13f);
        if (centerPresent) {
            // These three curves replace the straight top edge between cx-52 and cx+52. They raise
            // a bump above y=13 to hold the centre button.
            bar.cubicTo(cx - 42f, 13f, cx - 41f, 23f, cx - 32f, 14f);
            bar.cubicTo(cx - 16f, -5f, cx + 16f, -5f, cx + 32f, 14f);
            bar.cubicTo(cx + 41f, 23f, cx + 42f, 13f, cx + 52f, 13f);
        }
        bar.lineTo(w - 18f, 13f); bar.quadTo(w - 4f, 13f, w - 4f, 27f);
        bar.lineTo(w - 4f, h - 14f); bar.quadTo(w - 4f, h - 3f, w - 18f, h - 3f);
        bar.lineTo(18f, h - 3f); bar.quadTo(4f, h - 3f, 4f, h - 14f);
        bar.lineTo(4f, 27f); bar.quadTo(4f, 13f, 18f, 13f);
        bar.close();
        color(Color.WHITE, false);
        ink.setShadowLayer(3f, 0f, 1f, 0x260C203D);
        canvas.drawPath(bar, ink);
        ink.clearShadowLayer();

        int visibleCount = 0;
        for (int i = 0; i < getMenu().size(); i++) if (getMenu().getItem(i).isVisible()) visibleCount++;
        int visibleIndex = 0;
        for (int i = 0; i < getMenu().size(); i++) {
            MenuItem item = getMenu().getItem(i);
            if (!item.isVisible()) continue;
            // Visible items share the width equally and each sits at its slot centre. For example,
            // w=400 with 5 items puts slot 2 at 400*2.5/5=200.
            float x = w * (visibleIndex + 0.5f) / visibleCount;
            visibleIndex++;
            boolean selected = item.getItemId() == getSelectedItemId();
            if (item.getItemId() == R.id.i_connect) {
                drawCenter(canvas, x, (10f + h) / 2f, selected);
                continue;
            }
            if (selected) {
                color(0xFFE6FAF6, false);
                ink.setShader(new LinearGradient(x - 26f, 18f, x + 26f, 72f, 0xFFE6FAF6, 0xFFB5F0E6, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(x - 27f, 18f, x + 27f, 72f, 10f, 10f, ink);
                ink.setShader(null);
            }
            canvas.save();
            canvas.translate(x - 18f, 18f);
            drawIcon(canvas, item.getItemId(), selected);
            canvas.restore();
            color(selected ? 0xFF004C55 : 0xFF567477, false);
            ink.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            ink.setTextSize(12f);
            String label = item.getTitle().toString();
            float available = w / visibleCount - 8f;
            // Shrinks the label in proportion when it is too wide for its slot. For example, with
            // w=360 and 5 items the available width is 64; a label that measures 80 gets text size
            // 12*64/80=9.6.
            if (ink.measureText(label) > available) ink.setTextSize(12f * available / ink.measureText(label));
            ink.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label, x, 65f, ink);

            BadgeDrawable badge = getBadge(item.getItemId());
            if (badge != null && badge.isVisible()) {
                // Counts above 99 show as "99+". A badge without a number gets empty text, so it
                // draws as a 16dp dot.
                String number = badge.hasNumber() ? (badge.getNumber() > 99 ? "99+" : String.valueOf(badge.getNumber())) : "";
                ink.setTextSize(10f);
                float bw = Math.max(16f, ink.measureText(number) + 8f);
                // Offsets the badge to the icon's upper right, but clamps it so its right edge
                // stays 5dp inside the bar.
                float bx = Math.min(w - 5f - bw / 2f, x + 15f);
                color(0xFFF04C57, false);
                canvas.drawRoundRect(bx - bw / 2f, 17f, bx + bw / 2f, 33f, 8f, 8f, ink);
                color(Color.WHITE, false);
                ink.setTextSize(10f);
                canvas.drawText(number, bx, 29f, ink);
            }
        }
        canvas.restore();
    }

    /**
     * Draws a white ring, then a gradient disc whose colours depend on selection, then a bold
     * centred caption.
     */
    private void drawCenter(Canvas c, float x, float y, boolean selected) {
        color(Color.WHITE, false);
        c.drawCircle(x, y, 29f, ink);
        ink.setShader(new LinearGradient(x - 25f, y - 20f, x + 25f, y + 20f, selected ? 0xFF0095FF : 0xFFCED9E1, selected ? 0xFF00C9B8 : 0xFF98ABBC, Shader.TileMode.CLAMP));
        c.drawCircle(x, y, 25f, ink); ink.setShader(null);
        color(Color.WHITE, false); ink.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); ink.setTextAlign(Paint.Align.CENTER); ink.setTextSize(17f);
        c.drawText("短剧", x, y + 6f, ink);
    }

    private void drawIcon(Canvas c, int id, boolean selected) {
        int res;
        // Any id other than chat, contacts or find falls through to the "me" icons.
        if (id == R.id.i_chat) res = selected ? com.chat.base.R.drawable.ry_me_nav_messages_selected : com.chat.base.R.drawable.ry_me_nav_messages_normal;
        else if (id == R.id.i_contacts) res = selected ? com.chat.base.R.drawable.ry_me_nav_contacts_selected : com.chat.base.R.drawable.ry_me_nav_contacts_normal;
        else if (id == R.id.i_find) res = selected ? com.chat.base.R.drawable.ry_me_nav_moments_selected : com.chat.base.R.drawable.ry_me_nav_moments_normal;
        else res = selected ? com.chat.base.R.drawable.ry_me_nav_me_selected : com.chat.base.R.drawable.ry_me_nav_me_normal;
        Drawable drawable = rongyanIcons.get(res);
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(getContext(), res);
            // A drawable that fails to load is skipped and not cached, so it is retried on the
            // next draw.
            if (drawable == null) return;
            rongyanIcons.put(res, drawable);
        }
        // Bounds are in dp because of the canvas scale. The caller's translate to x-18 centres the
        // 36dp icon on its slot.
        drawable.setBounds(0, 0, 36, 36); drawable.draw(c);
    }
}
