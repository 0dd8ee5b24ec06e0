package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.chat.base.R;

/**
 * A plain ImageView in place of the animated-sticker view: it shows its placeholder until an image
 * is set, and playAnimation starts the drawable when it is animatable.
 */
public class RLottieImageView extends AppCompatImageView {
    public RLottieImageView(Context context) {
        this(context, null);
    }

    public RLottieImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getDrawable() == null) setImageResource(R.drawable.baseui_sticker_placeholder);
    }

    public void playAnimation() {
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) ((Animatable) drawable).start();
    }
}
