package com.chat.base.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The emoji set. Type "0_" is the built-in set of Unicode emoji; an emoji's name is its text,
 * which is what the input box gets. Each is drawn from its text as a picture for the grids.
 */
public class EmojiManager {
    private static final List<String> DEFAULT = Arrays.asList(
            "😀", "😁", "😂", "😊", "😍", "😘", "😎", "🤔", "😅", "😉",
            "😭", "😢", "😡", "😴", "😱", "👍", "👏", "🙏", "💪", "👌",
            "🎉", "❤️", "🔥", "🌹", "☕", "🍺", "🎂", "🎁", "👋", "🤝");
    private static final int SIZE_PX = 64;

    private static final class Holder {
        private static final EmojiManager INSTANCE = new EmojiManager();
    }

    public static EmojiManager getInstance() {
        return Holder.INSTANCE;
    }

    private final Map<String, Bitmap> bitmaps = new ConcurrentHashMap<>();

    private EmojiManager() {
    }

    /** The emoji of a type; an unknown type has none. */
    public List<String> getEmojiWithType(String type) {
        return "0_".equals(type) ? new ArrayList<>(DEFAULT) : new ArrayList<>();
    }

    public Drawable getDrawable(Context context, String name) {
        Bitmap bitmap = bitmaps.get(name);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(SIZE_PX, SIZE_PX, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(SIZE_PX * 0.8f);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            new Canvas(bitmap).drawText(name, SIZE_PX / 2f, SIZE_PX / 2f - (metrics.ascent + metrics.descent) / 2, paint);
            bitmaps.put(name, bitmap);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
